// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.pipeline.parse.api;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * Where a parser is in its input: the resource it was given, the resource and record it is at, and
 * metadata entries; entries whose names start with '_' are internal to the service.
 */
public interface ParserContext {

  /** The metadata entries that are copied to the parsed documents, with the field-type suffix of each. */
  Map<String, String> PRIMARY_PARSER_FIELDS = ImmutableMap.of(
      "fileName", "_s",
      "contentType", "_s");

  String getInitialContentType();

  String getInitialResourceName();

  String getResourceName();

  /** @return the resource name, followed by '#' and the record number when the parser is at a record */
  String getAbsoluteResourceName();

  /** @return the number (from 0) of the record in the resource the parser is at, if it is at one */
  Optional<Integer> getRecordNumber();

  void setRecordNumber(Integer recordNumber);

  /** Sets the "fileName" entry. */
  void setFileName(String fileName);

  /** Sets the "contentType" entry: the type the parser read the resource as. */
  void setContentType(String contentType);

  /** Calls the action with each metadata entry that is not internal. */
  void forEachNonInternal(BiConsumer<String, List<Object>> action);

}
