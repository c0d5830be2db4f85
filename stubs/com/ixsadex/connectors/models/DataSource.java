// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data source as Fusion's JSON holds it: id, connector, type, pipeline, parser, and the typed
 * properties (numbers, booleans, strings, lists, maps). The collection is the "collection" property.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataSource {

  private String id;
  private String connector;
  private String type;
  private String pipeline;
  private String parserId;
  private Map<String, Object> properties = new LinkedHashMap<>();

  public DataSource() {
  }

  /**
   * Creates a data source of the given type whose properties hold the defaults of the schema's
   * "properties" entry.
   */
  public DataSource(String type, String connector, ObjectType schema) {
    this.type = type;
    this.connector = connector;
    AnyType props = schema == null ? null : schema.getProperties().get("properties");
    if (props instanceof ObjectType) {
      for (Map.Entry<String, AnyType> e : ((ObjectType) props).getProperties().entrySet()) {
        if (e.getValue().getDefaultValue() != null) {
          properties.put(e.getKey(), e.getValue().getDefaultValue());
        }
      }
    }
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getConnector() {
    return connector;
  }

  public void setConnector(String connector) {
    this.connector = connector;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getPipeline() {
    return pipeline;
  }

  public void setPipeline(String pipeline) {
    this.pipeline = pipeline;
  }

  public String getParserId() {
    return parserId;
  }

  public void setParserId(String parserId) {
    this.parserId = parserId;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public void setProperties(Map<String, Object> properties) {
    this.properties = properties == null ? new LinkedHashMap<>() : new LinkedHashMap<>(properties);
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public Object getProperty(String name, Object defaultValue) {
    Object value = properties.get(name);
    return value == null ? defaultValue : value;
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  /** @return the collection the data source's documents go to (its "collection" property) */
  @JsonIgnore
  public String getCollection() {
    Object collection = properties.get("collection");
    return collection == null ? null : collection.toString();
  }

  @Override
  public String toString() {
    return "DataSource(" + id + ", " + connector + "/" + type + ", " + properties + ")";
  }
}
