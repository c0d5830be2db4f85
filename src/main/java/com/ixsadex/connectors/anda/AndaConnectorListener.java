/*
 * Keeps the on-disk crawldb directory, and the dedicated collection of data sources that use a
 * Solr crawl database, in step with successful data source add, update and remove events. ADD
 * creates the directory and, like UPDATE, makes sure the collection exists. REMOVE deletes both
 * the directory and the collection. Failures are logged rather than thrown.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.datasource.DataSourceEvent;
import com.ixsadex.connectors.models.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to data source lifecycle events and takes action as needed
 */
public class AndaConnectorListener extends ConnectorListener {

  private static final Logger LOG = LoggerFactory.getLogger(AndaConnectorListener.class);

  private CollectionManager collectionManager;

  @Inject
  public AndaConnectorListener(CollectionManager collectionManager) {
    super();
    this.collectionManager = collectionManager;
  }

  public void filteredEvent(DataSourceEvent event) {
    DataSource ds = event.getDataSource();
    // Events whose status is not OK are ignored; Enum.valueOf throws IllegalArgumentException for
    // a type string that matches no constant.
    if (DataSourceEvent.Status.OK.toString().equals(event.getStatus())) {
      switch (DataSourceEvent.Type.valueOf(event.getType())) {
        case ADD:
          File crawlDBPath = AndaUtils.getCrawlDBPath(ds);
          // mkdirs returns false when the directory already exists, so the exists check separates
          // that harmless case from a real failure.
          if (crawlDBPath.mkdirs()) {
            LOG.info("Created the crawldb directory: {}", crawlDBPath.getAbsolutePath());
          } else if (! crawlDBPath.exists()) {
            LOG.error("Failed to create the crawldb directory: {}", crawlDBPath.getAbsolutePath());
          }
          if (AndaUtils.hasSolrCrawlDB(ds)) {
            ensureSolrCrawlDBCollection(ds);
          }
          break;
        case UPDATE:
          if (AndaUtils.hasSolrCrawlDB(ds)) {
            ensureSolrCrawlDBCollection(ds);
          }
          break;
        case REMOVE:
          // A deletion error is only logged, so removal of the Solr collection is still attempted.
          try {
            FileUtils.deleteDirectory(AndaUtils.getCrawlDBPath(ds));
          } catch (IOException e) {
            LOG.warn("Failed to remove the crawldb directory", e);
          }

          if (AndaUtils.hasSolrCrawlDB(ds)) {
            deleteSolrCrawlDBCollection(ds);
          }
          break;
      }
    }
  }

  /**
   * A lightweight collection to store the crawl database updates
   */
  private void ensureSolrCrawlDBCollection(DataSource ds) {
    String collectionID = AndaUtils.getSolrCrawlDBCollectionName(ds);
    // A collection is created only when none exists under the derived name, so repeated ADD and
    // UPDATE events do not create duplicates.
    ItemReadStore.ItemAndVersion<Collection> c = collectionManager.getCollection(collectionID);
    if (! c.isPresent()) {
      Collection coll = new Collection(collectionID, new Date(), "default", -1, null, null);
      coll.type = Collection.CollectionType.CRAWL_DB;
      try {
        collectionManager.createCollection(coll, false);
        LOG.info("Created the Solr crawl-database collection: {}", collectionID);
      } catch (RESTError | Exception e) {
        LOG.error("Failed to create the Solr crawl-database collection", e);
      }
    }
  }

  private void deleteSolrCrawlDBCollection(DataSource ds) {
    String collectionID = AndaUtils.getSolrCrawlDBCollectionName(ds);
    try {
      collectionManager.deleteCollection(collectionID, true, true, false, -1);
      LOG.info("Deleted the Solr crawl-database collection: {}", collectionID);
    } catch (RESTError | Exception e) {
      LOG.warn("Failed to delete the Solr crawl-database collection", e);
    }
  }
}
