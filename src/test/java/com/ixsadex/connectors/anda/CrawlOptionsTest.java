/*
 * Runs connector crawls through the shared dataSource, run and lines helpers of
 * ConnectorCrawlTest, each with crawl options set as data-source properties, and checks the host's
 * printed output: "document" lines, skip reasons, counters and the job status. Each data-source id
 * carries the temp folder's name, so separate test runs don't reuse one crawl database. Running
 * the same data source twice keeps its crawl database, so a second crawl reports only the files
 * picked for recrawl. The change helper is what makes a file count as modified between two crawls.
 */
package com.ixsadex.connectors.anda;

import static com.ixsadex.connectors.anda.ConnectorCrawlTest.dataSource;
import static com.ixsadex.connectors.anda.ConnectorCrawlTest.lines;
import static com.ixsadex.connectors.anda.ConnectorCrawlTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.Content;
import crawler.crawldb.Store;
import crawler.crawldb.impl.MapDBMultiFileStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mapdb.Serializer;

/**
 * Crawl options set in the data source, crawled through the host stand-in: crawl-database types, limits, recrawl rules.
 */
public class CrawlOptionsTest {

  /** @return the files (relative to the folder) of the documents the host printed, sorted */
  private static List<String> docs(String output, Path folder) {
    // Cuts the "document <folder>/" prefix from each printed line, so "document
    // /tmp/x/docs/sub/c.txt" becomes "sub/c.txt". Every line is assumed to start with that folder;
    // a document from elsewhere would be cut at the wrong place.
    return lines(output, "document ").stream().map(l -> l.substring(("document " + folder + "/").length())).collect(Collectors.toList());
  }

  /**
   * Sets the modification time five seconds ahead, so it differs from the time stored at the
   * previous crawl even when both writes fall within the file system's timestamp resolution.
   */
  private static void change(Path file, String content) throws Exception {
    Files.writeString(file, content);
    Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 5000));
  }

  /** The multi-table and in-memory stores (the on-disk MapDB store is ConnectorCrawlTest's). */
  @Test
  public void multiTableAndInMemoryCrawlDBsKeepTheCrawlDBBetweenCrawls(@TempDir Path tmp) throws Exception {
    Path folder = Files.createDirectories(tmp.resolve("docs"));
    Files.writeString(folder.resolve("a.txt"), "alpha");
    Files.writeString(folder.resolve("b.txt"), "beta");
    // One pass per store setting, with its own data-source id, so the passes share no crawl
    // database and their order doesn't matter.
    for (Map.Entry<String, Object> type : Map.<String, Object>of("multiTableCrawlDB", true, "crawlDBType", "in-memory").entrySet()) {
      DataSource ds = dataSource("opt-" + type.getKey() + "-" + tmp.getFileName(), Map.of("startLinks", List.of(folder.toString()), type.getKey(), type.getValue()));
      assertEquals(List.of("a.txt", "b.txt"), docs(run("crawl", ds), folder), type.toString());
      // Only a.txt changes, so the second crawl can emit a.txt alone only if the first crawl's
      // database survived between the two runs.
      change(folder.resolve("a.txt"), "alpha " + type);
      String second = run("crawl", ds);
      assertEquals(List.of("a.txt"), docs(second, folder), type + second);
      assertTrue(second.contains("job FINISHED"), second);
      // Lists the crawl database folder. A multi-table store keeps a file per map, such as
      // FINISHED_MAP, while the in-memory type is expected to leave a file starting with
      // "crawldb.".
      String[] stored = new File(ConnectorsConstants.CONNECTORS_DATA_DIR, "crawldb/lucid.anda/" + ds.getId()).list();
      String expected = type.getKey().equals("multiTableCrawlDB") ? "FINISHED_MAP" : "crawldb.";
      assertTrue(Arrays.stream(stored).anyMatch(f -> f.startsWith(expected)), type + Arrays.toString(stored));
    }

    // a table that is removed is gone from the multi-table store
    MapDBMultiFileStore store = new MapDBMultiFileStore();
    // Reopens the multi-table database the loop wrote. Its FINISHED_MAP holds three items,
    // consistent with the start folder plus a.txt and b.txt.
    store.open(new File(ConnectorsConstants.CONNECTORS_DATA_DIR, "crawldb/lucid.anda/opt-multiTableCrawlDB-" + tmp.getFileName()).getPath());
    assertEquals(3, store.getMap("FINISHED_MAP", Serializer.STRING, Store.SERIALIZER_JAVA).size());
    // Removing the map must drop both the map and its name from the store's list of names.
    store.removeMap("FINISHED_MAP");
    assertTrue(!store.hasMap("FINISHED_MAP") && !store.getMapNames().contains("FINISHED_MAP"));
    store.close();
  }

  @Test
  public void limitsWhatIsCrawled(@TempDir Path tmp) throws Exception {
    Path folder = Files.createDirectories(tmp.resolve("docs"));
    Files.createDirectories(folder.resolve("sub/deep"));
    Files.createDirectories(folder.resolve("skip"));
    for (String f : List.of("a.txt", "b.pdf", "sub/c.txt", "sub/deep/d.txt", "skip/e.txt")) {
      Files.writeString(folder.resolve(f), "text " + f);
    }
    // 27 bytes, above the 20-byte f.maxSizeBytes set below, while s.txt's single byte is under
    // f.minSizeBytes of 2.
    Files.writeString(folder.resolve("big.txt"), "far too large for the limit");
    Files.writeString(folder.resolve("s.txt"), "x");
    Path outside = Files.createDirectories(tmp.resolve("outside"));
    Files.writeString(outside.resolve("out.txt"), "out");
    // A link inside the tree that points to a folder outside it.
    Files.createSymbolicLink(folder.resolve("link"), outside);
    // The second start link does not exist, so one start link always fails.
    List<String> startLinks = List.of(folder.toString(), tmp.resolve("missing").toString());

    // With the default fail-fast setting, the missing start link ends the whole job in EXCEPTION
    // with one failure.
    String failFast = run("crawl", dataSource("opt-failfast-" + tmp.getFileName(), Map.of("startLinks", startLinks)));
    assertTrue(failFast.contains("job EXCEPTION") && failFast.contains("failed=1"), failFast);

    // restrictToTree (default) keeps the linked folder out; the missing start link fails alone
    String limited = run("crawl", dataSource("opt-limits-" + tmp.getFileName(), Map.of("startLinks", startLinks,
        "failFastOnStartLinkFailure", false, "includeExtensions", List.of("txt"), "excludeRegexes", List.of(".*/skip/.*"),
        "depth", 2, "f.maxSizeBytes", 20, "f.minSizeBytes", 2, "f.index_items_discarded", true)));
    assertEquals(List.of("a.txt", "big.txt", "s.txt", "sub/c.txt"), docs(limited, folder), limited);
    assertTrue(limited.contains("_lw_skipped_reason_s: [Too large]") && limited.contains("_lw_skipped_reason_s: [Too small]"), limited);
    // The oversized file's text must not be sent, only its discard record.
    assertTrue(!limited.contains("content: far too large") && limited.contains("job FINISHED"), limited);
    // a discarded item's metadata keeps a list as the field's values
    assertEquals(List.of("x", "y"), Content.createDiscardContent("id", 0L, null, "Too large", Map.of("tags", List.of("x", "y")))
        .getFieldValue("tags"));

    // maxItems counts crawl items, folders included
    String max = run("crawl", dataSource("opt-max-" + tmp.getFileName(), Map.of("startLinks", List.of(folder.toString()), "maxItems", 3)));
    // The input counter stops at 3 even though the folder holds more files.
    assertTrue(max.contains("input=3,"), max);
  }

  @Test
  public void recrawlRulesPickWhatIsCrawledAgain(@TempDir Path tmp) throws Exception {
    Path folder = Files.createDirectories(tmp.resolve("docs"));
    Files.createDirectories(folder.resolve("sub"));
    List<String> files = List.of("a.txt", "b.txt", "f.txt", "sub/c.txt");
    for (String f : files) {
      Files.writeString(folder.resolve(f), f);
    }
    DataSource ds = dataSource("opt-refresh-" + tmp.getFileName(), Map.of("startLinks", List.of(folder.toString())));
    // The first crawl emits all four files, in the listed order.
    assertEquals(files, docs(run("crawl", ds), folder));
    for (String f : List.of("a.txt", "f.txt", "sub/c.txt")) {
      change(folder.resolve(f), "changed " + f);
    }
    Files.writeString(folder.resolve("n.txt"), "new");

    // each rule picks one file, forceRefresh sends the unchanged b.txt too, refreshStartLinks lists the start folder
    // again (n.txt); the changed f.txt is not picked
    Map<String, Object> props = ds.getProperties();
    // refreshAll false stops the default recrawl of every item, so only the rules below pick
    // items. The prefix is a plain string prefix: folder + "/a" matches a.txt, and would also
    // match any other name starting with "a".
    props.putAll(Map.of("refreshAll", false, "refreshStartLinks", true, "forceRefresh", true,
        "refreshIDPrefixes", List.of(folder.resolve("a").toString()), "refreshIDRegexes", List.of(".*/sub/c\\.txt"),
        "refreshScript", "function shouldRefresh(id, depth, lastModified, fetchedDate, emittedDate, error) { return id.endsWith('/b.txt'); }"));
    assertEquals(List.of("a.txt", "b.txt", "n.txt", "sub/c.txt"), docs(run("crawl", ds), folder));

    // Drops the rules but leaves refreshAll false.
    List.of("refreshStartLinks", "forceRefresh", "refreshIDPrefixes", "refreshIDRegexes", "refreshScript").forEach(props::remove);
    props.put("batch_incremental_crawling", true);
    Files.writeString(folder.resolve("m.txt"), "new");
    // Only the new m.txt is emitted. f.txt, changed before the previous crawl and never picked, is
    // still not sent.
    assertEquals(List.of("m.txt"), docs(run("crawl", ds), folder));

    props.putAll(Map.of("refreshAll", false, "refreshScript", "function shouldRefresh(id) { return true; }"));
    // Marks the process as managed, where a refresh script must be refused. The property is
    // cleared in the finally block so later tests in the same JVM run unmanaged.
    System.setProperty("com.ixsadex.fusion.managed", "true");
    try {
      String refused = run("crawl", ds);
      assertTrue(refused.contains("job EXCEPTION") && refused.contains("Javascript execution is not allowed"), refused);
    } finally {
      System.clearProperty("com.ixsadex.fusion.managed");
    }
  }
}
