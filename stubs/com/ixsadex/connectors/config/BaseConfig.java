// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.config;

/**
 * Base of the configuration classes of data-source types; the schema is built from their annotated fields.
 */
public abstract class BaseConfig {

  /** @return the data source's properties */
  public abstract BaseProps getProperties();
}
