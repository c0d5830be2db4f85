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
 * The service's collections, by id, each with its version; each is a core of the Solr of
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

  /**
   * @param failIfExists whether an existing collection of that id is an error (409); otherwise its entry is
   *     replaced (its core is kept)
   */
  public synchronized void createCollection(Collection collection, boolean failIfExists) throws RESTError {
    if (failIfExists && getCollection(collection.id).isPresent()) {
      throw new RESTError(409, "Collection '" + collection.id + "' already exists");
    }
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
   * The force flag changes nothing here.
   *
   * @param version the version the collection must be at (409 otherwise), or -1 for any
   */
  public synchronized void deleteCollection(String id, boolean purge, boolean solr, boolean force, int version)
      throws RESTError {
    ItemReadStore.ItemAndVersion<Collection> c = getCollection(id);
    if (!c.isPresent()) {
      throw new RESTError(404, "No collection '" + id + "'");
    }
    if (version >= 0 && version != c.getVersion()) {
      throw new RESTError(409, "Collection '" + id + "' is at version " + c.getVersion() + ", not " + version);
    }
    if (solr && SolrClientFactory.cores().getCoreDescriptor(id) != null) {
      SolrClientFactory.cores().unload(id, purge, purge, purge);
    }
    collections.deleteItem(id);
    LOG.info("Deleted collection {}", id);
  }
}
