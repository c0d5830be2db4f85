// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.common.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A document on its way to an index pipeline: an id, fields (each with its values and processing hints),
 * the raw content; or a delete by query.
 */
public class PipelineDocument {

  private String id;
  private final Map<String, List<Object>> fields = new LinkedHashMap<>();
  private final Map<String, Set<String>> hints = new LinkedHashMap<>();
  private byte[] content;
  private String deleteQuery;
  private boolean bulkDelete;

  public PipelineDocument() {
  }

  public PipelineDocument(String id) {
    this.id = id;
  }

  /**
   * @param query the query whose matching documents are to be deleted
   * @param bulk whether the delete is part of a bulk delete
   */
  public static PipelineDocument newDeleteByQuery(String query, boolean bulk) {
    PipelineDocument doc = new PipelineDocument();
    doc.deleteQuery = query;
    doc.bulkDelete = bulk;
    return doc;
  }

  public boolean isDeleteByQuery() {
    return deleteQuery != null;
  }

  public String getDeleteQuery() {
    return deleteQuery;
  }

  public boolean isBulkDelete() {
    return bulkDelete;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Adds a value to a field.
   *
   * @param metadata pairs of name and value describing the field, e.g. "creator", "lucid.anda"
   */
  public void addField(String name, Object value, String... metadata) {
    fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
  }

  public Set<String> getFieldNames() {
    return Collections.unmodifiableSet(fields.keySet());
  }

  /** @return the values of the field, empty when the document has no such field */
  public List<Object> getFieldValues(String name) {
    List<Object> values = fields.get(name);
    return values == null ? Collections.emptyList() : Collections.unmodifiableList(values);
  }

  /** @return the first value of the field, or null */
  public Object getFirstFieldValue(String name) {
    List<Object> values = fields.get(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  public void setHints(String name, Set<String> fieldHints) {
    hints.put(name, new LinkedHashSet<>(fieldHints));
  }

  /** @return the processing hints of the field, or null when it has none */
  public Set<String> getHints(String name) {
    Set<String> fieldHints = hints.get(name);
    return fieldHints == null ? null : Collections.unmodifiableSet(fieldHints);
  }

  public byte[] getContent() {
    return content;
  }

  public void setContent(byte[] content) {
    this.content = content;
  }

  @Override
  public String toString() {
    if (isDeleteByQuery()) {
      return "Delete(" + deleteQuery + (bulkDelete ? ", bulk" : "") + ")";
    }
    return "PipelineDocument(" + id + ", " + fields + ")";
  }
}
