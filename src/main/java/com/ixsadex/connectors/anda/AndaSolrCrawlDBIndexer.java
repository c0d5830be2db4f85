/*
 * Copies every non-empty crawl-database map into Solr, one document per map entry, each tagged
 * with its map name and the last completed crawl cycle. index opens the store, reads that cycle,
 * submits one IndexMapToSolrCallable per non-empty map to a shared static thread pool, and waits
 * in awaitFutures until all tasks finish or one fails. Only after every task succeeds does it
 * optionally delete documents from other cycles and commit. The store is shut down whether or not
 * indexing succeeds. Batch size, thread count and past-cycle deletion are read once from system
 * properties when the class loads.
 */
package com.ixsadex.connectors.anda;

import crawler.common.AliasTarget;
import crawler.common.Aliases;
import crawler.common.ComponentFactory;
import crawler.common.CrawlItem;
import crawler.common.DeleteItem;
import crawler.common.config.CrawlConfig;
import crawler.crawldb.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.common.SolrInputDocument;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes the Crawl-Database to Solr.
 */
public class AndaSolrCrawlDBIndexer {

  private static final Logger LOG = LoggerFactory.getLogger(AndaSolrCrawlDBIndexer.class);

  // Crawl-DB Maps
  private static final String[] MAPS = new String[] {"ALIAS_MAP", "INVERSE_ALIAS_MAP", "FINISHED_MAP", "ERRORS_MAP", "SIGNATURES_MAP", "DELETED_MAP"};

  // Solr fields
  private static final String SOLR_ID_FIELD = "id";
  /**
   * The suffixes follow the same convention as getSolrFieldName: the map name is stored as a
   * string and the cycle as an int.
   */
  private static final String SOLR_MAP_NAME_FIELD = "map_s";
  private static final String SOLR_CRAWL_CYCLE_FIELD = "crawlCycle_ti";

  // Custom config
  private static final String BATCH_SIZE_PROP = "anda.solrCrawlDBIndexer.batchSize";
  private static final String THREAD_COUNT_PROP = "anda.solrCrawlDBIndexer.threadCount";
  private static final String DELETE_PAST_PROP = "anda.solrCrawlDBIndexer.deletePast";

  /**
   * Defaults are kept when a property is absent, or, for the two numbers, when its value is not a
   * valid integer.
   */
  private static int BATCH_SIZE = 5000;
  private static int THREAD_COUNT = 6;
  private static boolean DELETE_PAST = true;

  /**
   * A single pool serves every call to index, so concurrent calls share THREAD_COUNT threads.
   */
  private static ExecutorService exec;

  static {

    String b = System.getProperty(BATCH_SIZE_PROP);
    if (null != b) {
      try {
        BATCH_SIZE = Integer.parseInt(b);
      } catch (NumberFormatException e) {
        LOG.warn("Invalid " + BATCH_SIZE_PROP + ": '" + b + "', using the default", e);
      }
    }

    String t = System.getProperty(THREAD_COUNT_PROP);
    if (null != t) {
      try {
        THREAD_COUNT = Integer.parseInt(t);
      } catch (NumberFormatException e) {
        LOG.warn("Invalid " + THREAD_COUNT_PROP + ": '" + t + "', using the default", e);
      }
    }

    // The pool is built after THREAD_COUNT is read so the property takes effect. A count of zero
    // or less makes newFixedThreadPool throw during class initialisation.
    exec = Executors.newFixedThreadPool(THREAD_COUNT, new ThreadFactory() {

      private volatile int threadIDCounter = 0;

      @Override
      public Thread newThread(Runnable r) {
        // Threads are named anda-solr-crawldb-indexer-0, -1, and so on, in creation order.
        Thread t = new Thread(r, "anda-solr-crawldb-indexer-" + threadIDCounter++);
        t.setDaemon(true); // the pool is never shut down: it must not keep the JVM up
        return t;
      }
    });

    String d = System.getProperty(DELETE_PAST_PROP);
    if (null != d) {
      // Boolean.parseBoolean is true only for "true", ignoring case, so any other value turns
      // deletion off.
      DELETE_PAST = Boolean.parseBoolean(d);
    }
  }

  /**
   * Indexes the crawl-database to Solr.
   *
   * @param config the CrawlConfig instance
   * @param solrClient the SolrClient instance to use
   * @throws Exception in case of failure
   */
  public static void index(CrawlConfig config, SolrClient solrClient) throws Exception {

    Store crawlDB = null;
    try {

      long startTime = System.currentTimeMillis();
      LOG.info("Indexing the crawl-database to Solr...");

      // Initialize the crawl-database
      crawlDB = ComponentFactory.initComponent(config.new View<>(config.getCrawlDBStoreConfigKey()));
      crawlDB.open();

      // The cycle is stamped on every document and drives the past-cycle delete. If it is missing,
      // the call fails before any Solr write, and the finally block still shuts the store down.
      Integer crawlCycle = (Integer) crawlDB.getInfoMap().get("COMPLETED_CRAWL_CYCLE");
      if (null == crawlCycle) {
        throw new IllegalStateException("Completed crawl-cycle is null in crawl-database info-map");
      }

      List<Future> futures = new ArrayList<>(MAPS.length);
      for (String mapName : MAPS) {

        boolean signatures = "SIGNATURES_MAP".equals(mapName);
        // SIGNATURES_MAP has long keys and string values. The other maps have string keys and
        // Java-serialized values, which call() casts according to the map name.
        Map map = crawlDB.getMap(mapName, signatures ? Serializer.LONG : Serializer.STRING, signatures ? Serializer.STRING : Store.SERIALIZER_JAVA);
        // Absent or empty maps get no task, so futures may be empty and awaitFutures then returns
        // at once.
        if (null != map && !map.isEmpty()) {
          futures.add(exec.submit(new IndexMapToSolrCallable(mapName, map, crawlCycle, solrClient)));
        }
      }

      // Wait for all tasks to complete
      // If an error occurs, then cancel remaining tasks and return immediately
      awaitFutures(futures);

      // Delete all past crawl-cycles
      if (DELETE_PAST && crawlCycle > 1) {
        LOG.info("Deleting Solr crawl-database docs from past crawl-cycles (< {})...", crawlCycle);
        // The query matches every document whose cycle is not the current one, including documents
        // without the field. For example, at cycle 3 this removes documents from cycles 1 and 2. A
        // failed task throws before this point, so older documents are left in place.
        solrClient.deleteByQuery("-" + SOLR_CRAWL_CYCLE_FIELD + ":" + crawlCycle);
      }

      // The adds and the delete become visible together at this commit.
      solrClient.commit();

      long timeSpent = System.currentTimeMillis() - startTime;
      String timeSpentStr;
      // Times are truncated: 45,900 ms reads "45 second(s)" and 125,000 ms reads "2 minute(s)".
      if (timeSpent < 60000L) {
        timeSpentStr = Long.toString(TimeUnit.MILLISECONDS.toSeconds(timeSpent)) + " second(s)";
      } else {
        timeSpentStr = Long.toString(TimeUnit.MILLISECONDS.toMinutes(timeSpent)) + " minute(s)";
      }
      LOG.info("Indexed the crawl-database to Solr in ~{}", timeSpentStr);

    } finally {
      // crawlDB is still null if initComponent threw, so there is nothing to shut down.
      if (null != crawlDB) crawlDB.shutdown();
    }
  }

  /**
   * Polls every five seconds instead of blocking on one future, so a failure in any task is seen
   * without waiting for the others. The first failure, or an interrupt of the waiting thread,
   * cancels the remaining tasks with interruption and rethrows. A task failure arrives wrapped in
   * the ExecutionException from get.
   */
  private static void awaitFutures(List<Future> futures) throws Exception {

    Exception error = null;
    while (!futures.isEmpty()) {

      // Iterate through the futures for any completed tasks
      // Break and cancel all if an error occurs
      Iterator<Future> itr = futures.iterator();
      while (itr.hasNext()) {
        Future f = itr.next();
        // Only finished futures are read, so get never blocks here.
        if (!f.isDone()) continue;
        try {
          f.get();
          itr.remove();
          continue;
        } catch (Exception e) {
          error = e;
        }
        // Reached only from the catch, which stops the scan at the first failed task.
        break;
      }

      // Break and cancel any remaining tasks if an error occurred
      if (null != error) {
        // The list still holds the failed future, whose cancel has no effect because it is already
        // done.
        for (Future f : futures) f.cancel(true);
        throw error;
      }

      // Sleep for a few seconds before trying again...
      int remaining = futures.size();
      if (remaining > 0) {
        LOG.info(
          "{} Solr crawl-database indexing task{} remain{} in-progress...", remaining, 1 == remaining ? "" : "s", 1 == remaining ? "s" : "");
        try {
          Thread.sleep(5000L);
        } catch (InterruptedException e) {
          for (Future f : futures) f.cancel(true);
          throw e;
        }
      }
    }
  }

  /**
   * Runs on a pool thread for one map, converting its entries to Solr documents and sending them
   * in batches of at most BATCH_SIZE.
   */
  private static class IndexMapToSolrCallable implements Callable<Void> {

    private String mapName;
    private Map map;
    private int crawlCycle;
    private SolrClient solrClient;

    private IndexMapToSolrCallable(String mapName, Map map, int crawlCycle, SolrClient solrClient) {
      this.mapName = mapName;
      this.map = map;
      this.crawlCycle = crawlCycle;
      this.solrClient = solrClient;
    }

    @Override
    public Void call() throws Exception {

      // The remaining count only sizes each batch list. With 12,000 entries and a batch size of
      // 5,000, the batches are 5,000, 5,000 and 2,000.
      int remaining = map.size();
      Iterator<Map.Entry> itr = map.entrySet().iterator();
      LOG.info("Indexing {} to Solr, size={}", mapName, remaining);
      while (itr.hasNext()) {

        // Collect a batch of docs, index to Solr...
        List<SolrInputDocument> batch = new ArrayList<>(Math.min(remaining, BATCH_SIZE));
        while (itr.hasNext() && batch.size() < BATCH_SIZE) {

          Map.Entry e = itr.next();
          Object key = e.getKey();
          Object value = e.getValue();

          // Convert object to Solr doc
          Map<String, Object> fields = new HashMap<>();
          // Each value is cast to the type its map holds; FINISHED_MAP and ERRORS_MAP both hold
          // CrawlItem. A value of another type throws ClassCastException, which fails this task
          // and, through awaitFutures, the whole index run.
          switch (mapName) {
            case "ALIAS_MAP":
              fields.putAll(((AliasTarget) value).toSimpleMap());
              break;
            case "INVERSE_ALIAS_MAP":
              fields.putAll(((Aliases) value).toSimpleMap());
              break;
            case "FINISHED_MAP":
              fields.putAll(((CrawlItem) value).toSimpleMap());
              break;
            case "ERRORS_MAP":
              fields.putAll(((CrawlItem) value).toSimpleMap());
              break;
            case "SIGNATURES_MAP":
              // The string value becomes canonical_s through getSolrFieldName.
              fields.put("canonical", (String) value);
              break;
            case "DELETED_MAP":
              fields.putAll(((DeleteItem) value).toSimpleMap());
              break;
            default:
              throw new IllegalArgumentException("Unsupported map: " + mapName);
          }

          batch.add(makeSolrDoc(mapName, crawlCycle, key, fields));
          --remaining;
        }

        if (!batch.isEmpty()) {

          long startTime = System.currentTimeMillis();
          // Documents are added without a commit; index commits once, after all tasks finish.
          solrClient.add(batch);

          LOG.info("Indexed {} {} crawl-database records to Solr in ~{} seconds",
            batch.size(), mapName, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime));
        }
      }

      return null; // done
    }

    private static SolrInputDocument makeSolrDoc(String mapName, int crawlCycle, Object key, Map<String, Object> fields) {

      SolrInputDocument solrDoc = new SolrInputDocument();
      // The map-name prefix keeps the same key in two maps, such as FINISHED_MAP and ERRORS_MAP,
      // as separate documents. The next cycle overwrites the document with the same id.
      solrDoc.addField(SOLR_ID_FIELD, mapName + '|' + key);
      solrDoc.addField(SOLR_CRAWL_CYCLE_FIELD, crawlCycle);
      solrDoc.addField(SOLR_MAP_NAME_FIELD, mapName);

      for (Map.Entry<String, Object> e : fields.entrySet()) {
        String fieldName = e.getKey();
        Object fieldValue = e.getValue();
        if (fieldValue instanceof Throwable) {
          // A Throwable is replaced by its stack-frame lines, which as a List are indexed as
          // multi-valued _ss.
          fieldValue = Arrays.asList(ExceptionUtils.getStackFrames((Throwable) fieldValue));
        }
        solrDoc.addField(getSolrFieldName(fieldName, fieldValue), fieldValue);
      }

      return solrDoc;
    }

    /**
     * The suffix is chosen from the value's runtime class, checked in the order shown; null and
     * unlisted types fall back to _s. For example, "size" with the Long 42 becomes size_tl.
     */
    private static String getSolrFieldName(String name, Object value) {
      if (value instanceof Boolean) return name + "_b";
      if (value instanceof Integer) return name + "_ti";
      if (value instanceof Long) return name + "_tl";
      if (value instanceof Date) return name + "_tdt";
      if (value instanceof String) return name + "_s";
      if (value instanceof Collection || value instanceof String[]) return name + "_ss";
      return name + "_s"; // default to string  :-)
    }
  }
}
