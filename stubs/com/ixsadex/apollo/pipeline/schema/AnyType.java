// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.pipeline.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A property of a configuration schema: its type, default value and constraints.
 */
public class AnyType {

  /** The schema type of a property. */
  public enum Type {
    STRING("string"),
    INTEGER("integer"),
    NUMBER("number"),
    BOOLEAN("boolean"),
    ARRAY("array"),
    OBJECT("object");

    private final String value;

    Type(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  private final Type type;
  private String title;
  private String description;
  private Object defaultValue;
  private Double minimum;
  private Double maximum;
  private final List<String> allowedValues = new ArrayList<>();

  public AnyType(Type type) {
    this.type = type;
  }

  public Type getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  /** @return the lowest allowed value, or null when there is no lower bound */
  public Double getMinimum() {
    return minimum;
  }

  public void setMinimum(Double minimum) {
    this.minimum = minimum;
  }

  /** @return the highest allowed value, or null when there is no upper bound */
  public Double getMaximum() {
    return maximum;
  }

  public void setMaximum(Double maximum) {
    this.maximum = maximum;
  }

  /** @return the allowed values; empty when any value is allowed */
  public List<String> getAllowedValues() {
    return allowedValues;
  }

  @Override
  public String toString() {
    return type.getValue() + (defaultValue == null ? "" : "(default=" + defaultValue + ")");
  }
}
