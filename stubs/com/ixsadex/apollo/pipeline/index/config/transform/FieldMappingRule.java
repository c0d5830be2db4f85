// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.pipeline.index.config.transform;

/**
 * One rule of a field mapping: what to do with a source field and its target.
 */
public class FieldMappingRule {

  /** What a rule does with the source field. */
  public enum Operation {
    /** Renames the source field to the target field. */
    MOVE
  }

  private final String source;
  private final String target;
  private final Operation operation;

  public FieldMappingRule(String source, String target, Operation operation) {
    this.source = source;
    this.target = target;
    this.operation = operation;
  }

  public String getSource() {
    return source;
  }

  public String getTarget() {
    return target;
  }

  public Operation getOperation() {
    return operation;
  }

  @Override
  public String toString() {
    return operation + " " + source + " -> " + target;
  }
}
