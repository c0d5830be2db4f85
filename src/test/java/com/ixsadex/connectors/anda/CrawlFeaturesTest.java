/*
 * Crawls through the host with options set on the data source: dedupe by content, field or script,
 * link rewriting by script, splitting files into embedded documents with a parser, and stopping,
 * resuming and aborting a job. Data source IDs include the temp directory's name, so tests do not
 * share crawl state. crawlAndEnd wires the connector, job and fetcher by hand in the order init,
 * addDataSource, fetcher init, start, then saves the job's checkpoint back into the connector for
 * the next run on the same ID. Its document consumer ends the job from another thread once 20
 * distinct documents have arrived.
 */
package com.ixsadex.connectors.anda;

import static com.ixsadex.connectors.anda.ConnectorCrawlTest.dataSource;
import static com.ixsadex.connectors.anda.ConnectorCrawlTest.lines;
import static com.ixsadex.connectors.anda.ConnectorCrawlTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Crawl options set in the data source, crawled through the host stand-in: dedupe, link rewriting, parsing,
 * stop and abort.
 */
public class CrawlFeaturesTest {

  @Test
  public void dedupesByContentFieldAndScript(@TempDir Path tmp) throws Exception {
    Path docs = Files.createDirectories(tmp.resolve("docs"));
    Files.writeString(docs.resolve("a1.txt"), "same");
    Files.writeString(docs.resolve("a2.txt"), "same");
    Files.writeString(docs.resolve("b1.txt"), "diff");
    Files.writeString(docs.resolve("c1.txt"), "longer");
    List<String> start = List.of(docs.toString());

    // by content: a1/a2 are one document; deleting the one sent sends the other
    DataSource content = dataSource("dedupe-content-" + tmp.getFileName(), Map.of("startLinks", start, "dedupe", true, "deleteErrorsAfter", 1));
    List<String> first = lines(run("crawl", content), "document ");
    // a1 and a2 both hold "same", so dedupe sends one of them and three documents go out.
    assertEquals(3, first.size(), first.toString());
    assertTrue(first.containsAll(List.of("document " + docs.resolve("b1.txt"), "document " + docs.resolve("c1.txt"))));
    // Which twin is sent depends on fetch order, so the test reads it from the output.
    String sent = first.contains("document " + docs.resolve("a1.txt")) ? "a1.txt" : "a2.txt";
    Files.delete(docs.resolve(sent));
    String second = run("crawl", content);
    // With the sent twin deleted, the remaining one is now the only holder of its content and is
    // sent, alongside one delete.
    assertEquals(List.of("document " + docs.resolve(sent.equals("a1.txt") ? "a2.txt" : "a1.txt")), lines(second, "document "));
    assertEquals(1, lines(second, "delete ").size(), second);

    // by field (length), with the signature saved
    String byField = run("crawl", dataSource("dedupe-field-" + tmp.getFileName(),
        Map.of("startLinks", start, "dedupe", true, "dedupeField", "length", "dedupeSaveSignature", true)));
    // By length, a1, a2 and b1 are all 4 bytes and c1 ("longer") is 6, so two documents remain.
    assertEquals(2, lines(byField, "document ").size(), byField);
    assertEquals(List.of("  signature: [4]", "  signature: [6]"), lines(byField, "  signature: "));

    // by script: c* against the rest; no signature field without dedupeSaveSignature
    String byScript = run("crawl", dataSource("dedupe-script-" + tmp.getFileName(), Map.of("startLinks", start, "dedupe", true,
        "dedupeScript", "function genSignature(content) { return content.getFirstFieldValue('name').charAt(0) == 'c' ? 'c' : 'ab'; }")));
    // The script gives c1 the signature "c" and every other file "ab", so one of a1, a2 and b1
    // plus c1 are sent.
    assertEquals(2, lines(byScript, "document ").size(), byScript);
    assertTrue(byScript.contains("document " + docs.resolve("c1.txt")), byScript);
    assertTrue(lines(byScript, "  signature: ").isEmpty(), byScript);
  }

  @Test
  public void rewritesLinksByScript(@TempDir Path tmp) throws Exception {
    Path docs = Files.createDirectories(tmp.resolve("docs"));
    Files.writeString(Files.createDirectories(docs.resolve("v1")).resolve("a.txt"), "one");
    Files.writeString(Files.createDirectories(docs.resolve("v2")).resolve("a.txt"), "two");
    Files.writeString(docs.resolve("top.txt"), "top");
    // The rewrite turns every link containing /v1 into its /v2 form, so v1/a.txt is never sent and
    // v2/a.txt appears only once.
    String out = run("crawl", dataSource("rewrite-" + tmp.getFileName(), Map.of("startLinks", List.of(docs.toString()),
        "rewriteLinkScript", "function rewriteLink(link) { return link.replace('/v1', '/v2'); }")));
    assertEquals(List.of("document " + docs.resolve("top.txt"), "document " + docs.resolve("v2/a.txt")), lines(out, "document "));
    assertTrue(out.contains("job FINISHED"), out);
  }

  @Test
  public void splitsFilesWithParserIntoEmbeddedDocuments(@TempDir Path tmp) throws Exception {
    Path docs = Files.createDirectories(tmp.resolve("docs"));
    Files.writeString(docs.resolve("a.txt"), "line one\n\nline two\nline three\n");
    Files.writeString(docs.resolve("b.csv"), "x1\nx2\n");
    Files.writeString(docs.resolve("c.log"), "excluded\n");
    Files.writeString(docs.resolve("d.txt"), "too large for the limit of the data source\n");
    // c.log is left out by extension; d.txt is 43 bytes, above the 30-byte limit, while a.txt is
    // exactly 30 bytes and is still crawled.
    DataSource ds = dataSource("parsing-" + tmp.getFileName(), Map.of("startLinks", List.of(docs.toString()), "deleteErrorsAfter", 1,
        "excludeExtensions", List.of("log"), "f.maxSizeBytes", 30));
    ds.setParserId("lines");
    String first = run("crawl", ds);
    // The parser makes one document per non-empty line, numbered from #0 in the container's ID;
    // a.txt's blank line yields no document.
    assertEquals(List.of("document " + docs + "/a.txt#0", "document " + docs + "/a.txt#1", "document " + docs + "/a.txt#2",
        "document " + docs + "/b.csv#0", "document " + docs + "/b.csv#1"), lines(first, "document "));
    // Sorting puts "line three" before "line two".
    assertEquals(List.of("  body: [line one]", "  body: [line three]", "  body: [line two]", "  body: [x1]", "  body: [x2]"),
        lines(first, "  body: "));

    Files.delete(docs.resolve("a.txt"));
    String second = run("crawl", ds);
    assertTrue(lines(second, "document ").isEmpty(), second);
    List<String> deletes = lines(second, "delete ");
    assertEquals(1, deletes.size(), second);
    // The removal of a.txt becomes a single delete by query on IDs starting with "a.txt#", which
    // covers all its embedded documents.
    assertTrue(deletes.get(0).matches(".*\\{!prefix f='id' v='.*a\\.txt#'}.*"), second);
  }

  /** Runs one job as the host does; the job is stopped (or aborted) from another thread after its 20th document. */
  private static ConnectorJob crawlAndEnd(DataSource ds, boolean abort, Set<String> received) throws Exception {
    Injector injector = Guice.createInjector();
    AndaConnector connector = injector.getInstance(AndaConnector.class);
    connector.init();
    connector.addDataSource(ds);
    AndaFetcher fetcher = injector.getInstance(AndaFetcher.class);
    ConnectorJob job = new ConnectorJob(connector, ds, doc -> {
      // Delete-by-query documents are ignored, and add returns true only for a new ID, so the stop
      // or abort is triggered once, on the 20th distinct document.
      if (!doc.isDeleteByQuery() && received.add(doc.getId()) && received.size() == 20) {
        new Thread(() -> {
          try {
            if (abort) fetcher.abort(); else fetcher.stop();
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        }).start();
      }
    });
    fetcher.init(job);
    // The job's state and checkpoint are read right after start returns, so start is expected to
    // return only once the crawl has ended.
    fetcher.start(connector.getCheckpoint(ds.getId()));
    // The checkpoint is stored only when the job has one, so the next crawl on this ID can resume
    // from it.
    if (job.getCheckpoint() != null) {
      connector.setCheckpoint(ds.getId(), job.getCheckpoint());
    }
    return job;
  }

  @Test
  public void stopsThenResumesAndAborts(@TempDir Path tmp) throws Exception {
    Path docs = Files.createDirectories(tmp.resolve("docs"));
    for (int i = 0; i < 200; i++) {
      Files.writeString(docs.resolve("f" + i + ".txt"), "file " + i);
    }
    DataSource ds = dataSource("stop-" + tmp.getFileName(), Map.of("startLinks", List.of(docs.toString())));
    Set<String> stopped = ConcurrentHashMap.newKeySet();
    assertEquals(JobStatus.State.STOPPED, crawlAndEnd(ds, false, stopped).getJobStatus().getState());
    // Fewer than 200 documents shows that the stop cut the crawl short.
    assertTrue(stopped.size() < 200, "sent " + stopped.size());

    // substring(9) strips the 9-character "document " prefix, leaving the path.
    Set<String> resumed = new HashSet<>(lines(run("crawl", ds), "document ").stream().map(l -> l.substring(9)).toList());
    Set<String> all = new HashSet<>(stopped);
    all.addAll(resumed);
    assertEquals(200, all.size());
    // A union of 200 together with a sum of 200 means no file was sent by both runs and none was
    // missed.
    assertEquals(200, stopped.size() + resumed.size(), "the resumed crawl sends only what the stopped one did not");

    Set<String> aborted = ConcurrentHashMap.newKeySet();
    DataSource ab = dataSource("abort-" + tmp.getFileName(), Map.of("startLinks", List.of(docs.toString())));
    ConnectorJob abortedJob = crawlAndEnd(ab, true, aborted);
    assertEquals(JobStatus.State.ABORTED, abortedJob.getJobStatus().getState());
    // An aborted job must still hand back a checkpoint.
    assertNotNull(abortedJob.getCheckpoint(), "an aborted job is shut down and keeps its checkpoint");
    assertTrue(aborted.size() < 200, "sent " + aborted.size());
  }
}
