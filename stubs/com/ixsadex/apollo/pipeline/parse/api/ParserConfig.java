// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.pipeline.parse.api;

/**
 * The stored configuration of a parser: its id, and the document field (if any) that holds the id a
 * parsed document has in its source.
 */
public class ParserConfig {

  private String id;
  private String idField;

  public ParserConfig() {
  }

  public ParserConfig(String id, String idField) {
    this.id = id;
    this.idField = idField;
  }

  public String getId() {
    return id;
  }

  public String getIdField() {
    return idField;
  }
}
