// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.pipeline.schema;

/**
 * A schema property whose value is a list.
 */
public class ArrayType extends AnyType {

  public ArrayType() {
    super(Type.ARRAY);
  }
}
