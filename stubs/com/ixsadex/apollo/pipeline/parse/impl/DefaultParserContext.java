// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.pipeline.parse.impl;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * The parser context: the resource given to the parser (name and content type), the record the parser is
 * at, and the metadata entries.
 */
public class DefaultParserContext implements ParserContext {

  private String initialContentType;
  private String initialResourceName;
  private Integer recordNumber;
  private final Map<String, List<Object>> entries = new LinkedHashMap<>();

  public DefaultParserContext() {
  }

  private DefaultParserContext(DefaultParserContext other) {
    this.initialContentType = other.initialContentType;
    this.initialResourceName = other.initialResourceName;
    this.recordNumber = other.recordNumber;
    other.entries.forEach((k, vs) -> entries.put(k, new ArrayList<>(vs)));
  }

  /** @return a copy that later changes of the given context do not reach */
  public static DefaultParserContext copyOf(ParserContext context) {
    return new DefaultParserContext((DefaultParserContext) context);
  }

  @Override
  public String getInitialContentType() {
    return initialContentType;
  }

  public void setInitialContentType(String initialContentType) {
    this.initialContentType = initialContentType;
  }

  @Override
  public String getInitialResourceName() {
    return initialResourceName;
  }

  public void setInitialResourceName(String initialResourceName) {
    this.initialResourceName = initialResourceName;
  }

  @Override
  public String getResourceName() {
    return initialResourceName;
  }

  @Override
  public String getAbsoluteResourceName() {
    return recordNumber == null ? getResourceName() : getResourceName() + "#" + recordNumber;
  }

  @Override
  public Optional<Integer> getRecordNumber() {
    return Optional.ofNullable(recordNumber);
  }

  @Override
  public void setRecordNumber(Integer recordNumber) {
    this.recordNumber = recordNumber;
  }

  @Override
  public void setFileName(String fileName) {
    put("fileName", fileName);
  }

  @Override
  public void setContentType(String contentType) {
    put("contentType", contentType);
  }

  /** Sets a metadata entry to a single value; a name starting with '_' makes it internal. */
  public void put(String name, Object value) {
    entries.put(name, new ArrayList<>(Collections.singletonList(value)));
  }

  @Override
  public void forEachNonInternal(BiConsumer<String, List<Object>> action) {
    entries.forEach((k, vs) -> {
      if (!k.startsWith("_")) {
        action.accept(k, vs);
      }
    });
  }
}
