// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.pipeline.index.config.transform;

import java.util.List;

/**
 * A field mapping: its id, its rules, and the rule applied to fields that no rule maps (may be null).
 */
public class FieldMappingConfig {

  private final String id;
  private final List<FieldMappingRule> mappings;
  private final FieldMappingRule unmapped;

  public FieldMappingConfig(String id, List<FieldMappingRule> mappings, FieldMappingRule unmapped) {
    this.id = id;
    this.mappings = mappings;
    this.unmapped = unmapped;
  }

  public String getId() {
    return id;
  }

  public List<FieldMappingRule> getMappings() {
    return mappings;
  }

  public FieldMappingRule getUnmapped() {
    return unmapped;
  }

  @Override
  public String toString() {
    return "FieldMappingConfig(" + id + ", " + mappings + ", unmapped=" + unmapped + ")";
  }
}
