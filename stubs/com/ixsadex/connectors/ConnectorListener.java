// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors;

import com.ixsadex.connectors.datasource.DataSourceEvent;

/**
 * Told by the service of the events of the data sources of its connector.
 */
public abstract class ConnectorListener {

  protected ConnectorListener() {
  }

  public abstract void filteredEvent(DataSourceEvent event);
}
