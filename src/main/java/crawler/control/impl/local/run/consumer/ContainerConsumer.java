/*
 * Expands embedded content containers taken from the shared container queue into crawl items. The
 * consumer thread polls the queue and hands each container to a fixed pool of fetchThreads worker
 * threads. Each worker (CCRunner) opens its container and reads entries in chunks of up to
 * chunkSize. It records each chunk in the crawl DB and forwards good items to the crawler's emit
 * step and failed or discarded ones straight to the emit queue, throttling between chunks. A
 * worker ends by reporting the container to the crawl DB with a STOPPED, ERROR or FINISHED status
 * and decrementing containerCounter, which Runner uses to track containers in flight.
 */
package crawler.control.impl.local.run.consumer;

import com.ixsadex.connectors.logging.ContextAwareThread;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.CrawlItemException;
import crawler.common.CrawlPhase;
import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.EmbeddedFetchItem;
import crawler.common.util.NoOpFuture;
import crawler.common.util.Utils;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.crawldb.CrawlDB.EmbeddedStatus;
import crawler.control.impl.local.run.RunnerThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerConsumer extends RunnerThread {
  private static final Logger LOG = LoggerFactory.getLogger(ContainerConsumer.class);

  private volatile boolean stopped;
  private final int chunkSize = crawler.getConfig().getGlobalInteger("chunkSize");
  /**
   * When false, ids and integerIDs stay empty, so finishEmbeddedItems gets no record of which
   * entries were seen and duplicate detection only works within a chunk.
   */
  private final boolean trackEmbeddedIDs = crawler.getConfig().getGlobalBoolean("trackEmbeddedIDs", true);
  private final ExecutorService exec;

  public ContainerConsumer(Crawler crawler, CrawlDB crawlDB) {
    super(crawler, crawlDB);

    int fetchThreads = this.crawler.getConfig().getGlobalInteger("fetchThreads");
    // Up to fetchThreads containers are processed at once; extra containers wait in the executor's
    // unbounded internal queue rather than in containerQueue.
    exec = Executors.newFixedThreadPool(fetchThreads, new ThreadFactory() {
      private AtomicInteger threadIDCounter = new AtomicInteger(0);

      @Override
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setName(crawler.getID() + "-" + ContainerConsumer.class.getSimpleName() + "-runner-" + threadIDCounter.getAndIncrement());
        // Uses this consumer's handler, which Runner set to report a fatal error, so worker
        // failures reach the controller too.
        t.setUncaughtExceptionHandler(getUncaughtExceptionHandler());

        return t;
      }
    });
  }

  @Override
  public void stopCleanly() {
    stopped = true;
  }

  @Override
  public void runWithContext() {
    // The 100 ms dequeue timeout lets the loop notice the stopped flag promptly even when the
    // queue is empty.
    while (!stopped) {
      try {
        EmbeddedContentContainer ecc = Utils.dequeue(containerQueue, 100L);
        if (null != ecc)
          exec.execute(new CCRunner(ecc));
      } catch (RuntimeException e) {
        // On a failure the workers are interrupted through shutdownNow and the exception is
        // rethrown to the uncaught handler.
        stopped = true;
        exec.shutdownNow();
        throw e;
      }
    }

    // A plain shutdown lets queued workers still run; since stopped is now true, each of them
    // closes its container unopened instead of reading it.
    exec.shutdown();

    LOG.info("Waiting for the 'containerExectutor' to terminate...");
    // Handle the case when we are shutting down with containers in the queue.
    while (!containerQueue.isEmpty())
      finishUnopenedContainer(Utils.dequeue(containerQueue));

    // Returns once all workers have finished, so every container's counter decrement has happened
    // before Runner goes on to wait for emits.
    Utils.waitForTermination(exec);
  }

  /**
   * For an ID made of a parent, SEP_CHAR and a run of digits, returns the parent; for example p,
   * separator, 12 gives p. It returns null and logs a warning when the separator is missing or
   * first, when nothing follows it, or when any trailing character is not a digit.
   */
  private static String getParentOfIntegerID(String id) {
    int idx = id.lastIndexOf(EmbeddedContent.SEP_CHAR);
    // idx is -1 when the separator is absent and 0 when the parent would be empty; both count as
    // invalid, as does an empty digit suffix.
    if (idx <= 0 || idx == id.length() - 1) {
      LOG.warn("Invalid integer ID: [ {} ]", id);
      return null;
    }

    for (int i = id.length() - 1; i > idx; i--) {
      if (!Character.isDigit(id.charAt(i))) {
        LOG.warn("Invalid integer ID: [ {} ]", id);
        return null;
      }
    }

    return id.substring(0, idx);
  }

  /**
   * Reports a container that was never read as STOPPED with no tracked IDs. The decrement is in a
   * finally so containerCounter still drops if the crawl DB call throws.
   */
  private void finishUnopenedContainer(EmbeddedContentContainer ecc) {
    try {
      crawlDB.finishEmbeddedItems(ecc, Collections.<String> emptySet(), Collections.<String> emptySet(), Collections.<String, Integer> emptyMap(), EmbeddedStatus.STOPPED);
    } finally {
      containerCounter.decrementAndGet();
    }
  }

  /**
   * Per-container task run on the pool. ids, discardedIDs and integerIDs build up across all
   * chunks of one container and are passed to every finishEmbeddedItems call. error is set by any
   * read failure and stops further chunks.
   */
  private class CCRunner extends ContextAwareThread {
    private final EmbeddedContentContainer ecc;
    private final Set<String> ids;
    private final Set<String> discardedIDs;
    private final Map<String, Integer> integerIDs;
    private boolean error;

    public CCRunner(EmbeddedContentContainer ecc) {
      super(Crawler.buildJobContext(crawler.getConfig()));
      this.ecc = ecc;

      ids = new HashSet<String>();
      discardedIDs = new HashSet<String>();
      integerIDs = new HashMap<String, Integer>();
    }

    @Override
    public void runWithContext() {
      // A container queued behind a stop is released without being opened. This path returns
      // before the try, so the decrement comes only from finishUnopenedContainer.
      if (stopped) {
        finishUnopenedContainer(ecc);
        return;
      }

      try {
        long openDate = System.currentTimeMillis();
        try {
          ecc.open();
        } catch (Exception e) {
          crawler.getCounters().inc("fetchedItems");
          crawler.getCounters().inc("failedItems");
          EmbeddedFetchItem eFI = new EmbeddedFetchItem(ecc, new EmbeddedContent(ecc.getContainerFetchedID() + "^"), openDate);
          eFI.setError(new CrawlItemException("Embedded open() failure", e, CrawlPhase.FETCH));
          LOG.error("Embedded open() failure: {}{}", Utils.NEWLINE, Utils.tab(eFI.toString(), 1));
          crawlDB.finishEmbeddedItems(ecc, ids, discardedIDs, integerIDs, EmbeddedStatus.ERROR);
          emitCounter.incrementAndGet();
          Utils.enqueue(emitQueue, new NoOpFuture<Collection<CrawlItem>>(Collections.singleton(eFI.getCrawlItem())));
          return;
        }

        try {
          while (ecc.hasNext() && !error) {
            Set<EmbeddedFetchItem> eFIs = new HashSet<EmbeddedFetchItem>(chunkSize);
            fetchEmbeddedChunk(eFIs);
            processEmbeddedChunk(eFIs);

            // Throttling is skipped after an error because the loop is about to end anyway.
            if (!error) {
              boolean proceed;
              do {
                proceed = throttle(500, false);
                // A stop seen while throttling ends the container as STOPPED with the IDs tracked
                // so far. The finally below still closes it and decrements the counter.
                if (stopped) { // Check to see if we have been stopped.
                  crawlDB.finishEmbeddedItems(ecc, ids, discardedIDs, integerIDs, EmbeddedStatus.STOPPED);
                  return;
                }
              } while (!proceed);
            }
          }
        } catch (Exception e) {
          // Failures from hasNext or from processing a chunk end the container as ERROR, keeping
          // the chunks already processed.
          error = true;
          LOG.error("Embedded content error", e);
        }

        crawlDB.finishEmbeddedItems(ecc, ids, discardedIDs, integerIDs, (error ? EmbeddedStatus.ERROR : EmbeddedStatus.FINISHED));
      } finally {
        try {
          // The decrement sits in an inner finally so containerCounter drops even if close throws.
          ecc.close();
        } finally {
          containerCounter.decrementAndGet();
          if (ecc.stopped())
            crawlDB.resumeContainerStopped(ecc);
        }
      }
    }

    /**
     * Fills eFIs with up to chunkSize new entries. Duplicates, whether already in this chunk or
     * tracked in ids from earlier chunks, are discarded and counted but not added, so they don't
     * use up chunk space. A next() failure adds one error item, sets error and ends the chunk, so
     * the outer loop stops after this chunk is processed. successCount counts every entry read
     * successfully, duplicates included.
     */
    private void fetchEmbeddedChunk(Set<EmbeddedFetchItem> eFIs) throws Exception {
      int successCount = 0;
      try {
        while (ecc.hasNext() && eFIs.size() < chunkSize) {
          // Peeked before next() so that, if next() throws, the error item can still carry the
          // entry's ID.
          String nextID = ecc.peekNextID(); // Used in the Exception handler
          long fetchedDate = System.currentTimeMillis();
          EmbeddedFetchItem eFI = null;

          try {
            eFI = new EmbeddedFetchItem(ecc, ecc.next(), fetchedDate);
          } catch (Exception e) {
            error = true;

            crawler.getCounters().inc("fetchedItems");
            crawler.getCounters().inc("failedItems");
            eFI = new EmbeddedFetchItem(ecc, new EmbeddedContent(nextID), fetchedDate);
            eFI.setError(new CrawlItemException("Embedded next() failure", e, CrawlPhase.FETCH));
            LOG.error("Embedded next() failure: {}{}", Utils.NEWLINE, Utils.tab(eFI.toString(), 1));
            eFIs.add(eFI);
            break;
          }
          successCount++;

          crawler.getCounters().inc("fetchedItems");

          if (eFIs.contains(eFI) || ids.contains(eFI.getID())) {
            eFI.discard("Duplicate", crawler.getCounters().getCounter("discardedItems"));
            continue;
          }

          eFIs.add(eFI);
        }
      } catch (Exception e) {
        error = true;
        LOG.error("Embedded content error", e);
      }

      if (successCount > 0)
        LOG.info("Successfully fetched {} embedded item{} from [ {} ]", successCount, (1 == successCount ? "" : "s"), ecc.getContainerFetchedID());
    }

    private void processEmbeddedChunk(Set<EmbeddedFetchItem> eFIs) {
      // The crawl DB records the chunk and returns IDs it discarded; they are kept for the final
      // finishEmbeddedItems call.
      discardedIDs.addAll(crawlDB.processEmbeddedItems(eFIs));

      if (!eFIs.isEmpty()) {
        Collection<CrawlItem> items = new ArrayList<CrawlItem>(eFIs.size());
        Collection<CrawlItem> skippables = new ArrayList<CrawlItem>();

        for (EmbeddedFetchItem eFI : eFIs) {
          // Items in error are not tracked; discarded items are. Entries with a numeric suffix are
          // counted per parent instead of stored one by one.
          if (trackEmbeddedIDs && !eFI.isError()) {
            String parent = eFI.isIntegerID() ? getParentOfIntegerID(eFI.getID()) : null;
            if (null != parent) {
              // The stored value is the count seen minus one: the first child of a parent stores 0
              // (from -1), and after three children it holds 2.
              int counter = -1;
              if (integerIDs.containsKey(parent))
                counter = integerIDs.get(parent);

              integerIDs.put(parent, ++counter);
            } else {
              ids.add(eFI.getID());
            }
          }

          (!eFI.isError() && !eFI.isDiscarded() ? items : skippables).add(eFI.getCrawlItem());
        }

        // Each batch sent toward the emit queue raises emitCounter once; EmitConsumer lowers it
        // once for each future it takes.
        if (!items.isEmpty()) {
          emitCounter.incrementAndGet();
          crawler.doEmit(items, emitQueue);
        }

        // Failed and discarded items skip the crawler's emit step and go as an already completed
        // future, so they are still finished in the crawl DB.
        if (!skippables.isEmpty()) {
          emitCounter.incrementAndGet();
          Utils.enqueue(emitQueue, new NoOpFuture<Collection<CrawlItem>>(skippables));
        }
      }
    }
  }
}
