// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.utils;

/**
 * Names the raw documents that connectors archive.
 */
public final class ArchivingHelper {

  private ArchivingHelper() {
  }

  /** @return the id of the raw document of an item: connector type, data source and item id, joined by '/' */
  public static String buildRawDocumentId(String connectorType, String dataSourceId, String itemId) {
    return connectorType + "/" + dataSourceId + "/" + itemId;
  }
}
