// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.exception;

/**
 * A failure of a connector: its configuration, its data source or its job.
 */
public class ConnectorException extends Exception {

  public ConnectorException(String message) {
    super(message);
  }

  public ConnectorException(String message, Throwable cause) {
    super(message, cause);
  }
}
