// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.config.supplier;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;

import java.util.function.Supplier;

/**
 * Supplies the initial field mapping of a data-source type, e.g. as the default value of a schema property.
 */
public abstract class FieldMappingsBaseSupplier implements Supplier<FieldMappingConfig> {

  public abstract FieldMappingConfig getInitialFieldMapping();

  @Override
  public FieldMappingConfig get() {
    return getInitialFieldMapping();
  }
}
