// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.datasource;

import com.ixsadex.connectors.models.DataSource;

/**
 * A change in the life of a data source, as the service tells the connector's listener.
 */
public class DataSourceEvent {

  public enum Type { ADD, UPDATE, REMOVE }

  public enum Status { OK, FAILED }

  private final Type type;
  private final Status status;
  private final DataSource dataSource;

  public DataSourceEvent(Type type, Status status, DataSource dataSource) {
    this.type = type;
    this.status = status;
    this.dataSource = dataSource;
  }

  public String getType() {
    return type.toString();
  }

  public String getStatus() {
    return status.toString();
  }

  public DataSource getDataSource() {
    return dataSource;
  }
}
