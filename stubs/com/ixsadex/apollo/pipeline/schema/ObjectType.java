// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.pipeline.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A schema property whose value is an object with named properties of its own.
 */
public class ObjectType extends AnyType {

  private final Map<String, AnyType> properties = new LinkedHashMap<>();
  private final List<String> required = new ArrayList<>();

  public ObjectType() {
    super(Type.OBJECT);
  }

  /** @return the properties by name, in declaration order (modifiable) */
  public Map<String, AnyType> getProperties() {
    return properties;
  }

  /** @return the names of the required properties (modifiable) */
  public List<String> getRequired() {
    return required;
  }
}
