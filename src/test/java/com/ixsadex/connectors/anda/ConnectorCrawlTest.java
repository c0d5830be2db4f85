/*
 * Runs host commands against a file data source and checks what the host prints. run captures the
 * printed text, dataSource builds the source, and lines turns the output into comparable lists.
 * The recrawl test makes three crawls in order on one data source, and each depends on the state
 * the previous crawl left for that ID. The validation test checks the suggested config, the
 * property names a fetcher group yields, and the validation error lines printed for bad
 * properties.
 */
package com.ixsadex.connectors.anda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.connectors.ConnectorsHost;
import com.ixsadex.connectors.anda.type.LocalFSAndaType;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Crawl jobs and validation through the host stand-in, as the service joins AndaConnector, its type and AndaFetcher.
 */
public class ConnectorCrawlTest {

  /** Runs one host command on the data source; returns what the host printed. */
  public static String run(String command, DataSource ds) throws Exception {
    // The print stream flushes on every write and encodes UTF-8, and the buffer is decoded with
    // the same charset, so non-ASCII paths and content come back intact.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ConnectorsHost(new PrintStream(out, true, StandardCharsets.UTF_8)).run(command, ds);
    return out.toString(StandardCharsets.UTF_8);
  }

  /**
   * Every source gets the same connector, type and collection; the given properties are added last
   * with putAll, so a "collection" key among them overrides the default.
   */
  public static DataSource dataSource(String id, Map<String, Object> properties) {
    DataSource ds = new DataSource();
    ds.setId(id);
    ds.setConnector("lucid.anda");
    ds.setType("file");
    ds.getProperties().put("collection", "test");
    ds.getProperties().putAll(properties);
    return ds;
  }

  /** @return the lines of the output that start with the prefix, sorted */
  public static List<String> lines(String output, String prefix) {
    // Sorting makes the result independent of the order in which fetch threads emit items, e.g.
    // a.txt, b.txt and c.txt always come back in that order.
    return Arrays.stream(output.split("\n")).filter(l -> l.startsWith(prefix)).sorted().collect(Collectors.toList());
  }

  @Test
  public void crawlsThenRecrawlsChangedAddedAndDeletedFiles(@TempDir Path tmp) throws Exception {
    Path docs = Files.createDirectories(tmp.resolve("docs"));
    Files.writeString(docs.resolve("a.txt"), "alpha");
    Files.writeString(docs.resolve("b.txt"), "beta");
    Files.writeString(docs.resolve("c.txt"), "gamma");
    // The nanoTime suffix gives each test run a fresh data source ID; deleteErrorsAfter is 1, so
    // the removed b.txt is expected to turn into a delete in the very next crawl.
    DataSource ds = dataSource("recrawl" + System.nanoTime(), Map.of("startLinks", List.of(docs.toString()), "deleteErrorsAfter", 1));

    String first = run("crawl", ds);
    assertEquals(List.of("document " + docs.resolve("a.txt"), "document " + docs.resolve("b.txt"),
        "document " + docs.resolve("c.txt")), lines(first, "document "));
    assertTrue(first.contains("  content: beta"), first);
    assertTrue(first.contains("  parent: [" + docs + "/]"), first);
    // "beta" is 4 bytes, so this length belongs to b.txt.
    assertTrue(first.contains("  length: [4]"), first);
    assertTrue(first.matches("(?s).*  lastModified: \\[\\d{4}-\\d\\d-\\d\\dT[^\\]]*Z\\].*"), first);
    assertTrue(first.contains("job FINISHED"), first);
    // Three files were written, so three documents are expected to be output.
    assertTrue(first.contains("output=3"), first);

    Files.writeString(docs.resolve("a.txt"), "alpha two");
    // The modification time is moved 5 seconds ahead so that the rewrite still looks newer than
    // the first crawl if both land on the same timestamp.
    Files.setLastModifiedTime(docs.resolve("a.txt"), java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 5000));
    Files.delete(docs.resolve("b.txt"));
    Files.writeString(docs.resolve("d.txt"), "delta");
    String second = run("crawl", ds);
    // c.txt is unchanged and not sent again; a.txt changed and d.txt is new.
    assertEquals(List.of("document " + docs.resolve("a.txt"), "document " + docs.resolve("d.txt")), lines(second, "document "));
    List<String> deletes = lines(second, "delete ");
    assertEquals(1, deletes.size(), second);
    assertTrue(deletes.get(0).contains("b.txt"), second);
    assertTrue(second.contains("job FINISHED"), second);

    // other start links: the crawl database is emptied and every file is sent again
    Path more = Files.createDirectories(tmp.resolve("more"));
    Files.writeString(more.resolve("e.txt"), "epsilon");
    ds.setProperty("startLinks", List.of(docs.toString(), more.toString()));
    // b.txt is gone, so the resend covers a, c and d plus the new e.txt.
    assertEquals(List.of("document " + docs.resolve("a.txt"), "document " + docs.resolve("c.txt"),
        "document " + docs.resolve("d.txt"), "document " + more.resolve("e.txt")), lines(run("crawl", ds), "document "));
  }

  @Test
  public void validatesDataSourcesAndSuggestsOne(@TempDir Path tmp) throws Exception {
    DataSourceType type = new ConnectorsHost(System.out).getConnector().getDataSourceTypes().get("file");
    DataSource suggested = type.suggestDSConfig(tmp.toString(), "file");
    assertEquals(List.of(tmp.toString()), suggested.getProperty("startLinks"));
    // The suggested config comes with 5 fetch threads.
    assertEquals(5, suggested.getProperty("fetchThreads"));
    suggested.setId("suggested");
    assertEquals(List.of(), type.validate(suggested));
    assertTrue(type.getInitialFieldMapping().getMappings().stream()
        .anyMatch(r -> r.getSource().equals("lastModified") && r.getTarget().equals("lastModified_dt")));
    // the fetcher's properties and property groups are named once each, with the "f." prefix
    AndaType grouped = new LocalFSAndaType() {
      @Override
      public Map<String, String[]> getFetcherPropertyGroups() {
        return Map.of("Files", new String[] {"followLinks"});
      }
    };
    // The filter would keep a bare followLinks too, so the expected list shows it appears only
    // once, as f.followLinks after the four other fetcher properties.
    assertEquals(List.of("f.maxSizeBytes", "f.minSizeBytes", "f.addFileMetadata", "f.index_items_discarded", "f.followLinks"),
        grouped.getAndaPropertyNames().stream().filter(p -> p.startsWith("f.") || p.equals("followLinks")).toList());

    String noStartLinks = run("crawl", dataSource("nostart", Map.of()));
    // A missing startLinks yields exactly one error line and stops the crawl before any document
    // is sent.
    assertEquals(1, lines(noStartLinks, "validation error: startLinks").size(), noStartLinks);
    assertTrue(lines(noStartLinks, "document ").isEmpty());

    // the errors of every component are reported together, a fetcher's under its "f." name
    String invalid = run("crawl", dataSource("invalid", Map.of("startLinks", List.of(tmp.toString()), "chunkSize", 0,
        "includeRegexes", List.of("[unclosed"), "f.maxSizeBytes", 0)));
    // Three bad properties from different components give exactly three error lines in one run,
    // one for each.
    assertEquals(3, lines(invalid, "validation error: ").size(), invalid);
    assertEquals(1, lines(invalid, "validation error: chunkSize").size(), invalid);
    assertEquals(1, lines(invalid, "validation error: includeRegexes").size(), invalid);
    assertEquals(1, lines(invalid, "validation error: f.maxSizeBytes").size(), invalid);
  }
}
