// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.common.error;

/**
 * An error the service's REST API answers with: an HTTP status and a message.
 */
public class RESTError extends Throwable {

  private final int status;

  public RESTError(int status, String message) {
    super(message);
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
