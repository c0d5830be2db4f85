// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.exception;

/**
 * A data source whose configuration cannot be used.
 */
public class InvalidDataSourceException extends ConnectorException {

  public InvalidDataSourceException(String message, Throwable cause) {
    super(message, cause);
  }
}
