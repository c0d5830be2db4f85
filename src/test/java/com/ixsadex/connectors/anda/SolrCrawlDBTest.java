/*
 * Crawls data sources with indexCrawlDBToSolr on and checks that the crawl database is mirrored
 * into a Solr collection whose name comes from AndaUtils. The collection is queried directly
 * through SolrClientFactory. The reset, remove and update commands run through the same host
 * helper, and the tests check how each leaves the crawl database folder and the collection. Each
 * data source gets a fresh id, so every test starts with its own empty collection.
 */
package com.ixsadex.connectors.anda;

import static com.ixsadex.connectors.anda.ConnectorCrawlTest.dataSource;
import static com.ixsadex.connectors.anda.ConnectorCrawlTest.lines;
import static com.ixsadex.connectors.anda.ConnectorCrawlTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.models.DataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The crawl database in the Solr collection crawldb_ID (indexCrawlDBToSolr), through the host stand-in.
 */
public class SolrCrawlDBTest {

  static DataSource solrDataSource(String id, Path docs) {
    // The nanoTime suffix gives every data source a new id, so a collection left by an earlier run
    // is never reused.
    return dataSource(id + System.nanoTime(), Map.of("startLinks", List.of(docs.toString()), "deleteErrorsAfter", 1,
        "indexCrawlDBToSolr", true));
  }

  /**
   * Returns only the first page of matches; getNumFound gives the full count.
   */
  static SolrDocumentList query(DataSource ds, String q) throws Exception {
    return new SolrClientFactory().getSolrServer(AndaUtils.getSolrCrawlDBCollectionName(ds)).query(new SolrQuery(q))
        .getResults();
  }

  static Path docs(Path tmp) throws Exception {
    Path docs = Files.createDirectories(tmp.resolve("docs"));
    Files.writeString(docs.resolve("a.txt"), "alpha");
    Files.writeString(docs.resolve("b.txt"), "beta");
    return docs;
  }

  @Test
  public void indexesTheCrawlDatabaseAndReplacesThePastCycle(@TempDir Path tmp) throws Exception {
    Path docs = docs(tmp);
    DataSource ds = solrDataSource("solrindex", docs);
    String first = run("crawl", ds);
    // The first crawl reports five indexed documents, three of which are FINISHED_MAP entries.
    assertEquals(List.of("crawldb_" + ds.getId() + ": 5 documents"), lines(first, "crawldb_"), first);
    assertTrue(first.contains("  FINISHED_MAP: 3\n"), first);
    // A document id is the map name, a pipe and the item id. It is quoted because the path holds
    // slashes.
    SolrDocument a = query(ds, "id:\"FINISHED_MAP|" + docs.resolve("a.txt") + "\"").get(0);
    assertEquals(docs.resolve("a.txt").toString(), a.get("itemID_s"));
    assertEquals(1, a.get("crawlCycle_ti"));
    assertTrue(a.get("fetchedDate_tdt") instanceof Date, a.toString());

    DataSource multiTable = solrDataSource("solrmulti", docs);
    multiTable.getProperties().put("multiTableCrawlDB", true);
    String multi = run("crawl", multiTable);
    // The multi-table store indexes the same five documents for the same folder.
    assertEquals(List.of("crawldb_" + multiTable.getId() + ": 5 documents"), lines(multi, "crawldb_"), multi);

    Files.delete(docs.resolve("b.txt"));
    String second = run("crawl", ds);
    assertTrue(second.contains("  FINISHED_MAP: 2\n") && second.contains("  DELETED_MAP: 1\n"), second);
    // Deleting b.txt gives two finished items and one deleted item. No documents from cycle 1
    // remain, and every document left is from cycle 2, so each crawl replaces the previous cycle.
    assertEquals(0, query(ds, "crawlCycle_ti:1").getNumFound());
    assertEquals(query(ds, "*:*").getNumFound(), query(ds, "crawlCycle_ti:2").getNumFound());
  }

  @Test
  public void resetRemovesTheCrawlDatabaseAndEmptiesTheCollection(@TempDir Path tmp) throws Exception {
    DataSource ds = solrDataSource("solrreset", docs(tmp));
    run("crawl", ds);
    assertTrue(query(ds, "*:*").getNumFound() > 0);
    run("reset", ds);
    assertFalse(AndaUtils.getCrawlDBPath(ds).exists());
    // After reset the collection still answers queries but is empty, while the crawl database
    // folder is gone.
    assertEquals(0, query(ds, "*:*").getNumFound());
  }

  @Test
  public void addCreatesUpdateEnsuresAndRemoveDeletesTheCrawlDatabaseAndCollection(@TempDir Path tmp) throws Exception {
    DataSource ds = solrDataSource("solrevents", docs(tmp));
    // Where the Solr collection's core lives on disk under the connectors data folder.
    Path core = Paths.get(ConnectorsConstants.CONNECTORS_DATA_DIR, "solr", AndaUtils.getSolrCrawlDBCollectionName(ds));
    run("crawl", ds);
    assertTrue(Files.isDirectory(core) && AndaUtils.getCrawlDBPath(ds).isDirectory());
    run("remove", ds);
    assertFalse(Files.exists(core) || AndaUtils.getCrawlDBPath(ds).exists());
    // After remove the collection no longer exists, so querying it throws.
    assertThrows(Exception.class, () -> query(ds, "*:*"));
    run("update", ds);
    // update brings the collection back, empty.
    assertEquals(0, query(ds, "*:*").getNumFound());
  }
}
