// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors;

import java.io.File;

/**
 * Settings of the connectors service.
 */
public final class ConnectorsConstants {

  /** The system property that sets the data folder. */
  public static final String CONNECTORS_DATA_DIR_PROPERTY = "com.ixsadex.connectors.data.dir";

  /** The folder that connectors keep their data in: the system property, or "data" under the working folder. */
  public static final String CONNECTORS_DATA_DIR = System.getProperty(CONNECTORS_DATA_DIR_PROPERTY,
      new File(System.getProperty("user.dir"), "data").getAbsolutePath());

  private ConnectorsConstants() {
  }
}
