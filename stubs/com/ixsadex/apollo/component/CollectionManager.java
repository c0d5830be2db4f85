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
 * The service's collections, by id; each is a core of the Solr of
 * {@link SolrClientFactory} (a core left by an earlier run is a collection too).
 */
@Singleton
public class CollectionManager {

  private static final Logger LOG = LoggerFactory.getLogger(CollectionManager.class);

  private final ItemReadWriteStore<Collection> collections = new ItemReadWriteStore<>();

  public synchronized ItemReadStore.ItemAndVersion<Collection> getCollection(String id) {
    if (!collections.getItem(id).isPresent() && SolrClientFactory.cores().getCoreDescriptor(id) != null) {
      collections.putItem(id, new Collection(id, null, "default", -1, null, null));
    }
    return collections.getItem(id);
  }

  /** Makes the collection's core if there is none; the entry of an existing collection is replaced. */
  public synchronized void createCollection(Collection collection, boolean failIfExists) throws RESTError {
    try {
      SolrClientFactory.createCore(collection.id);
    } catch (Exception e) {
      throw new RESTError(500, "Collection '" + collection.id + "': " + e);
    }
    collections.putItem(collection.id, collection);
    LOG.info("Created collection {} ({})", collection.id, collection.type);
  }

  /**
   * Deletes a collection; with {@code solr} its core too, and with {@code purge} the core's folder.
   * The force flag and the version change nothing here.
   */
  public synchronized void deleteCollection(String id, boolean purge, boolean solr, boolean force, int version)
      throws RESTError {
    if (!getCollection(id).isPresent()) {
      throw new RESTError(404, "No collection '" + id + "'");
    }
    if (solr && SolrClientFactory.cores().getCoreDescriptor(id) != null) {
      SolrClientFactory.cores().unload(id, purge, purge, purge);
    }
    collections.deleteItem(id);
    LOG.info("Deleted collection {}", id);
  }
}
