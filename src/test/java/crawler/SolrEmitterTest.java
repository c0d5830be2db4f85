/*
 * Starts an embedded Solr on a free loopback port with one core, "emit", built from the crawldb
 * configset on the classpath. It then crawls a folder twice through CrawlerTest with SolrEmitter
 * aimed at that core. After the first crawl, both files must be in Solr; after one file is
 * deleted, the second crawl must remove it. Both crawls share one crawldb folder.
 */
package crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import crawler.emit.impl.SolrEmitter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.embedded.JettyConfig;
import org.apache.solr.embedded.JettySolrRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A framework crawl whose emitter is SolrEmitter, sending to a Solr on a loopback port.
 */
public class SolrEmitterTest {

  @TempDir
  static Path home;
  static JettySolrRunner solr;

  @BeforeAll
  static void startSolr() throws Exception {
    // Set before the runner starts so that Solr's logs land in the temporary home.
    System.setProperty("solr.log.dir", home.toString());
    // A bare solr.xml is enough here; the core is found through its core.properties file.
    Files.writeString(home.resolve("solr.xml"), "<solr/>");
    Path conf = Files.createDirectories(home.resolve("emit/conf"));
    Files.writeString(home.resolve("emit/core.properties"), "name=emit");
    for (String f : new String[] {"solrconfig.xml", "managed-schema.xml"}) {
      try (InputStream in = SolrEmitterTest.class.getResourceAsStream("/solr/configsets/crawldb/conf/" + f)) {
        Files.copy(in, conf.resolve(f));
      }
    }
    // Port 0 lets the system choose a free port, so the tests read the real address from
    // getBaseUrl.
    solr = new JettySolrRunner(home.toString(), JettyConfig.builder().setPort(0).build());
    solr.start();
  }

  @AfterAll
  static void stopSolr() throws Exception {
    solr.stop();
  }

  @Test
  public void sendsCrawledFilesAndDeletesVanishedOnes(@TempDir Path tmp) throws Exception {
    Path docs = Files.createDirectories(tmp.resolve("docs"));
    Files.writeString(docs.resolve("a.txt"), "alpha");
    // The apostrophe in this name must survive both the send and the later delete.
    Files.writeString(docs.resolve("it's.txt"), "beta");
    CrawlerTest.Setup toSolr = config -> {
      config.setEmitters(SolrEmitter.class.getName());
      config.setString(config.getEmitterConfigKeys().get(0), SolrEmitter.SOLR_URL_PROP, solr.getBaseUrl() + "/emit");
      config.setGlobalInteger("deleteErrorsAfter", 1);
    };

    CrawlerTest.crawl(docs, tmp.resolve("crawldb"), toSolr);
    // Ids are the files' full paths, sorted ascending, which puts "a.txt" before "it's.txt".
    assertEquals(List.of(docs.resolve("a.txt").toString(), docs.resolve("it's.txt").toString()), fileIds());

    Files.delete(docs.resolve("it's.txt"));
    CrawlerTest.crawl(docs, tmp.resolve("crawldb"), toSolr);
    assertEquals(List.of(docs.resolve("a.txt").toString()), fileIds());
  }

  /** @return the ids of the documents in Solr that are files (have a length), sorted */
  private static List<String> fileIds() throws Exception {
    try (SolrClient client = solr.newClient()) {
      return client.query("emit", new SolrQuery("length:*").setSort("id", SolrQuery.ORDER.asc)).getResults()
          .stream().map(d -> (String) d.getFieldValue("id")).collect(Collectors.toList());
    }
  }
}
