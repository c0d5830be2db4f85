// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service's collections, by id, each with its version.
 */
@Singleton
public class CollectionManager {

  private static final Logger LOG = LoggerFactory.getLogger(CollectionManager.class);

  private final ItemReadWriteStore<Collection> collections = new ItemReadWriteStore<>();

  public ItemReadStore.ItemAndVersion<Collection> getCollection(String id) {
    return collections.getItem(id);
  }

  /**
   * @param failIfExists whether an existing collection of that id is an error (409); otherwise it is replaced
   */
  public synchronized void createCollection(Collection collection, boolean failIfExists) throws RESTError {
    if (failIfExists && collections.getItem(collection.id).isPresent()) {
      throw new RESTError(409, "Collection '" + collection.id + "' already exists");
    }
    collections.putItem(collection.id, collection);
    LOG.info("Created collection {} ({})", collection.id, collection.type);
  }

  /**
   * Deletes a collection. The stand-in keeps no data of a collection besides its entry, so the purge,
   * solr and force flags change nothing here.
   *
   * @param version the version the collection must be at (409 otherwise), or -1 for any
   */
  public synchronized void deleteCollection(String id, boolean purge, boolean solr, boolean force, int version)
      throws RESTError {
    ItemReadStore.ItemAndVersion<Collection> c = collections.getItem(id);
    if (!c.isPresent()) {
      throw new RESTError(404, "No collection '" + id + "'");
    }
    if (version >= 0 && version != c.getVersion()) {
      throw new RESTError(409, "Collection '" + id + "' is at version " + c.getVersion() + ", not " + version);
    }
    collections.deleteItem(id);
    LOG.info("Deleted collection {}", id);
  }
}
