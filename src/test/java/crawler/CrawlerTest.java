/*
 * Runs crawls straight through the crawler framework, without the connector host. A CrawlConfig is
 * wired with LocalCrawlController, a MapDB store, FSFetcher over LocalFS and a recording emitter,
 * then the controller is started and its status is polled until it ends. The framework creates
 * plug-ins from class names, so the nested plug-ins report through static maps and fields that the
 * tests read or set around each run. The tests cover extension exclusion, signatures under
 * forceRefresh, a failing split container, a failing bulk import and the MapDBStore command-line
 * tool.
 */
package crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.anda.type.LocalFSAndaType;

import crawler.common.Content;
import crawler.common.CrawlItem;
import crawler.common.CrawlStatus;
import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.impl.LocalFS;
import crawler.common.splitter.Splitter;
import crawler.control.impl.local.LocalCrawlController;
import crawler.crawldb.StoreAccessor;
import crawler.crawldb.impl.MapDBMultiFileStore;
import crawler.crawldb.impl.MapDBStore;
import crawler.emit.Emitter;
import crawler.fetch.impl.fs.FSFetcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A crawl through the framework's own joins: FSFetcher over LocalFS, MapDBStore, LocalCrawlController.
 */
public class CrawlerTest {

  /** Records what the crawl emits and deletes. */
  public static class RecordingEmitter implements Emitter {
    /**
     * Static because the framework creates the emitter from its class name and the test has no
     * handle on that instance. Concurrent maps take puts from the controller's threads while the
     * test thread reads them.
     */
    static final Map<String, String> EMITTED = new ConcurrentHashMap<>();
    static final Map<String, String> DELETED = new ConcurrentHashMap<>();

    @Override
    public void init(CrawlConfig.View<Emitter> view) {}

    @Override
    public void validateConfig(CrawlConfig.View<Emitter> view) {}

    @Override
    public void shutdown() {}

    @Override
    public void emit(List<Content> docs) {
      for (Content c : docs) {
        // Keyed by item id, with the raw bytes decoded as UTF-8. A second emit of the same id
        // overwrites the first.
        EMITTED.put(c.getFirstString("id"), new String(c.getRawContent(), StandardCharsets.UTF_8));
      }
    }

    @Override
    public void delete(Map<String, String> deletes) {
      // run never clears this map, so deletes build up across crawls in the same JVM.
      DELETED.putAll(deletes);
    }
  }

  static void crawl(Path folder, Path crawlDB) throws Exception {
    crawl(folder, crawlDB, config -> config.setEmitters(RecordingEmitter.class.getName()));
  }

  /**
   * Unlike Consumer, this lets a setup throw checked exceptions, such as those from creating
   * folders.
   */
  interface Setup {
    void accept(CrawlConfig config) throws Exception;
  }

  /** @param setup sets the emitters and any other property of the crawl */
  static void crawl(Path folder, Path crawlDB, Setup setup) throws Exception {
    // Fails when the crawl ends in error and also when the 30-second poll in run times out.
    assertTrue(run(folder, crawlDB, setup).isFinished(), "crawl did not finish");
  }

  /** @return the status the crawl ended with: finished, or error */
  static CrawlStatus run(Path folder, Path crawlDB, Setup setup) throws Exception {
    // Only EMITTED is cleared here; any map a test's own plug-in fills is that test's to clear.
    RecordingEmitter.EMITTED.clear();
    // The local-file-system type's "properties" schema is what the config validates the crawl's
    // keys against.
    ObjectType schema = (ObjectType) new LocalFSAndaType().getSchema().getProperties().get("properties");
    CrawlConfig config = new CrawlConfig("test", schema);
    // An empty Guice injector is enough for the framework to build the components named below.
    config.setInjector(Guice.createInjector());
    config.setCrawlController(LocalCrawlController.class.getName());
    config.setCrawlDBStore(MapDBStore.class.getName());
    config.set(config.getCrawlDBStoreConfigKey(), "directory", crawlDB.toString());
    config.setFetcher(FSFetcher.class.getName());
    config.setMap(config.getFetcherConfigKey(), "fs", Collections.singletonMap("class", LocalFS.class.getName()));
    // The setup runs after the defaults, so it can replace the store or fetcher, as the import
    // test does. It runs before startLinks is set and before validation.
    setup.accept(config);
    config.setGlobalStringArray("startLinks", folder.toString());
    // Validation runs last, after every setting is in place.
    config.validateAllConfig();

    Crawler crawler = config.buildCrawler();
    crawler.getCrawlController().start();
    long end = System.currentTimeMillis() + 30000;
    // Polls every 100 ms for up to 30 seconds. On timeout the status returned is neither finished
    // nor error.
    while (!crawler.getCrawlController().getStatus().isFinished() && !crawler.getCrawlController().getStatus().isError()
        && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    CrawlStatus status = crawler.getCrawlController().getStatus();
    // Shuts down before returning, so the next crawl on the same crawl database directory can open
    // it again.
    crawler.getCrawlController().shutdown();
    return status;
  }

  @Test
  public void crawlsEveryFileWithItsContent(@TempDir Path tmp) throws Exception {
    // docs is docs/sub; the crawl starts at its parent, so a.txt sits at depth one and b.txt one
    // folder lower.
    Path docs = Files.createDirectories(tmp.resolve("docs/sub"));
    Files.writeString(docs.getParent().resolve("a.txt"), "alpha");
    Files.writeString(docs.resolve("b.txt"), "beta");
    Files.writeString(docs.resolve("c.pdf"), "excluded");

    // a property held as a list is read as an array
    crawl(docs.getParent(), tmp.resolve("crawldb"), config -> {
      config.setEmitters(RecordingEmitter.class.getName());
      config.set(config.getGlobalConfigKey(), "excludeExtensions", List.of("pdf"));
    });

    // c.pdf is excluded and folders are not emitted, so only the two text files appear, keyed by
    // their absolute paths.
    assertEquals(Map.of(docs.getParent().resolve("a.txt").toString(), "alpha", docs.resolve("b.txt").toString(), "beta"),
        RecordingEmitter.EMITTED);
  }

  /** A FSFetcher that gives each file a content signature and records the signature it is handed back. */
  public static class SigningFetcher extends FSFetcher {
    /**
     * The signature the crawl database handed back to fetch, per id.
     */
    static final Map<String, String> HANDED = new ConcurrentHashMap<>();

    @Override
    public Content fetch(String id, long lastModified, String signature) throws Exception {
      // Only non-null signatures are recorded, so a missing key means no signature came back.
      if (null != signature) HANDED.put(id, signature);
      Content content = super.fetch(id, lastModified, signature);
      // Every fetch stores "signed <id>" as the item's signature in the crawl database.
      content.setSignature("signed " + id);
      return content;
    }
  }

  @Test
  public void forceRefreshClearsTheStoredSignaturesUnlessSetNotTo(@TempDir Path tmp) throws Exception {
    String a = Files.writeString(Files.createDirectories(tmp.resolve("docs")).resolve("a.txt"), "alpha").toString();
    // One pass per setting, each with its own crawl database folder, so the first pass's
    // signatures can't reach the second.
    for (boolean clear : new boolean[] {false, true}) {
      Setup signing = config -> {
        config.setEmitters(RecordingEmitter.class.getName());
        // setFetcher returns the fetcher's config key, which the fs map is set under.
        config.setMap(config.setFetcher(SigningFetcher.class.getName()), "fs", Collections.singletonMap("class", LocalFS.class.getName()));
        config.setGlobalBoolean("forceRefresh", true);
        config.setGlobalBoolean("forceRefreshClearSignatures", clear);
      };
      crawl(tmp.resolve("docs"), tmp.resolve("crawldb-" + clear), signing);
      // Cleared between the two crawls, so only what the second crawl hands back is checked.
      SigningFetcher.HANDED.clear();
      crawl(tmp.resolve("docs"), tmp.resolve("crawldb-" + clear), signing);
      // With clearing off, the second fetch gets back "signed <path of a.txt>" from the first
      // crawl; with clearing on, it gets null.
      assertEquals(clear ? null : "signed " + a, SigningFetcher.HANDED.get(a));
    }
  }

  /** Makes every file a container without items that fails when it is closed. */
  public static class FailingSplitter implements Splitter {
    @Override
    public Object getParser() {
      return null;
    }

    @Override
    public boolean shouldSplit(String id, String mimeType) {
      // Every file is sent to this splitter, whatever its type.
      return true;
    }

    @Override
    public EmbeddedContentContainer split(String idPrefix, String mimeType, Callable<InputStream> isCallable, CrawlConfig config) {
      return null;
    }

    @Override
    public EmbeddedContentContainer split(String idPrefix, String mimeType, Callable<InputStream> isCallable, CrawlConfig config,
        Map<String, Object> additionalProperties) {
      return null;
    }

    @Override
    public EmbeddedContentContainer split(String idPrefix, String fileName, String mimeType, Callable<InputStream> isCallable,
        CrawlConfig config, Map<String, Object> additionalProperties) {
      // The six-argument overload returns a container with no items whose close throws; the two
      // shorter overloads return null.
      return new EmbeddedContentContainer() {
        public boolean hasNext() {
          return false;
        }

        public String peekNextID() {
          return null;
        }

        public EmbeddedContent next() {
          return null;
        }

        @Override
        public void close() {
          throw new IllegalStateException("close failed");
        }
      };
    }

    @Override
    public void shutdown(boolean abort) {}
  }

  @Test
  public void aContainerThatFailsFailsTheCrawl(@TempDir Path tmp) throws Exception {
    Files.writeString(Files.createDirectories(tmp.resolve("docs")).resolve("a.txt"), "alpha");
    Setup splitting = config -> {
      config.setEmitters(RecordingEmitter.class.getName());
      config.setSplitter(new FailingSplitter());
    };
    // The close failure must end the crawl in error, not as finished.
    assertTrue(run(tmp.resolve("docs"), tmp.resolve("crawldb"), splitting).isError());
  }

  /** A FSFetcher that hands each ".import" file to the crawl database as a bulk import of the given kind. */
  public static class ImportFetcher extends FSFetcher {
    /**
     * Static and set before each run, since the framework creates the fetcher itself.
     */
    static String kind;

    @Override
    public Content fetch(String id, long lastModified, String signature) throws Exception {
      Content content = super.fetch(id, lastModified, signature);
      // For kind "full" the link reads "_lw_dump_full_import " followed by the file's path.
      if (id.endsWith(".import")) content.setLinks(new String[] {"_lw_dump_" + kind + "_import " + id});
      return content;
    }
  }

  @Test
  public void aBulkImportThatFailsFailsTheCrawlAndKeepsItsFile(@TempDir Path tmp) throws Exception {
    // One tab-separated line with four columns.
    Path file = Files.writeString(Files.createDirectories(tmp.resolve("docs")).resolve("a.import"), "id1\tADD\tone\ttwo\n");
    for (String kind : new String[] {"full", "incremental"}) {
      ImportFetcher.kind = kind;
      Setup importing = config -> {
        config.setEmitters(RecordingEmitter.class.getName());
        // setCrawlDBStore returns the store's config key. The folder is created first, and this
        // multi-file store replaces the default MapDBStore.
        config.set(config.setCrawlDBStore(MapDBMultiFileStore.class.getName()), "directory",
            Files.createDirectories(tmp.resolve("crawldb-" + kind)).toString());
        config.setMap(config.setFetcher(ImportFetcher.class.getName()), "fs", Collections.singletonMap("class", LocalFS.class.getName()));
        config.setGlobalStringArray("bulkImportCsvFormat", "first"); // the line has one column more
      };
      assertTrue(run(tmp.resolve("docs"), tmp.resolve("crawldb-" + kind), importing).isError(), kind);
      // For both kinds the failed import ends the crawl in error and leaves its .import file in
      // place.
      assertTrue(Files.exists(file), kind);
    }
  }

  @Test
  public void dumpToolPrintsTheMapsOfACrawlDatabase(@TempDir Path tmp) throws Exception {
    Files.writeString(Files.createDirectories(tmp.resolve("docs")).resolve("a.txt"), "alpha");
    crawl(tmp.resolve("docs"), tmp.resolve("crawldb"));

    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Captures stdout so the tool's printed output can be checked. The finally block restores it
    // even if a call throws.
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    try {
      MapDBStore.main(new String[] {"read", tmp.resolve("crawldb").toString()});
      MapDBStore.main(new String[] {"check", tmp.resolve("crawldb").toString()});
      // The load test writes to its own "load" folder, apart from the crawled database.
      MapDBStore.main(new String[] {"loadtest", tmp.resolve("load").toString(), "30", "10"});
    } finally {
      System.setOut(stdout);
    }
    String dump = out.toString(StandardCharsets.UTF_8);
    // the first page of an empty map is empty
    MapDBStore store = new MapDBStore();
    store.open(tmp.resolve("crawldb").toString());
    // Reopens the database after the tool. A clean crawl leaves ERRORS_MAP empty, so its first
    // page of up to 10 entries from offset 0 is an empty list.
    StoreAccessor accessor = new StoreAccessor(store, -1);
    assertEquals(List.of(), accessor.getMapEntries(accessor.getMapKey("ERRORS_MAP", String.class, CrawlItem.class), 0, 10));
    store.close();
    // Two finished items, matching the start folder and a.txt.
    assertTrue(dump.contains(" FINISHED_MAP = 2"), dump);
    assertTrue(dump.contains("id: " + tmp.resolve("docs/a.txt")), dump);
    // Zero candidate items means nothing was left pending when the crawl finished.
    assertTrue(dump.contains("candidateItemsMapSize = 0"), dump);
    // A progress line from the load test run.
    assertTrue(dump.contains("On item 20"), dump);
  }
}
