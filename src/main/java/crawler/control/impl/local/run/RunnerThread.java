/*
 * Base for a crawl-control thread that holds a crawler, a crawl database, and shared queues and
 * in-flight counters for the fetch, container and emit stages. Subclasses set those fields and
 * implement stopCleanly. They call throttle before feeding more work, and throttle keeps calling
 * doThrottle until every counter is under its limit or the time runs out.
 */
package crawler.control.impl.local.run;

import com.ixsadex.connectors.logging.ContextAwareThread;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.EmbeddedContentContainer;
import crawler.common.FetchItem;
import crawler.common.util.Utils;
import crawler.control.impl.local.crawldb.CrawlDB;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RunnerThread extends ContextAwareThread {
  private static final Logger LOG = LoggerFactory.getLogger(RunnerThread.class);

  protected Crawler crawler;
  protected CrawlDB crawlDB;
  protected int fetchThreads, emitThreads;
  protected boolean diagnosticMode;
  /**
   * Subclasses must assign these counters, the thread limits and the queues before throttle is
   * called, because the constructor leaves them unset.
   */
  protected AtomicInteger fetchCounter, containerCounter, emitCounter;
  protected BlockingQueue<Future<Collection<FetchItem>>> fetchQueue;
  protected BlockingQueue<EmbeddedContentContainer> containerQueue;
  protected BlockingQueue<Future<Collection<CrawlItem>>> parseQueue, emitQueue;

  public RunnerThread(Crawler crawler, CrawlDB crawlDB) {
    // The job context is built from the crawler's config because the super call must come before
    // any field is assigned.
    super(Crawler.buildJobContext(crawler.getConfig()));

    this.crawler = crawler;
    this.crawlDB = crawlDB;
  }

  /**
   * Throttle for up to 'timeoutMS' milliseconds until all queues are below
   * their thresholds.
   *
   * @return true if all queues are below their threshold, false if timeout
   *         occurred while waiting
   */
  public final boolean throttle(int timeoutMS, boolean checkContainers) {
    long start = System.nanoTime();
    boolean proceed;
    // Each failed check has already slept 100ms, so the timeout is rechecked at about that
    // interval until a pass succeeds.
    for (proceed = false; !proceed && !Utils.timeout(start, timeoutMS);) {
      proceed = doThrottle(checkContainers);
    }

    return proceed;
  }

  private boolean doThrottle(boolean checkContainers) {
    int f = fetchCounter.get();
    // At the limit the fetch stage counts as full. For example, with fetchThreads 4 and 4 batches
    // in flight, this throttles.
    if (f >= fetchThreads) {
      if (LOG.isDebugEnabled())
        LOG.debug("In-flight fetch batches: {}; throttling for 100ms...", f);

      Utils.sleep(100);
      return false;
    }

    if (checkContainers) {
      int c = containerCounter.get();
      // Containers may reach fetchThreads before throttling. With fetchThreads 4, it waits only at
      // 5.
      if (c > fetchThreads) {
        if (LOG.isDebugEnabled())
          LOG.debug("In-flight containers: {}; throttling for 100ms...", c);

        Utils.sleep(100);
        return false;
      }
    }

    int e = emitCounter.get();
    if (e >= emitThreads) {
      if (LOG.isDebugEnabled())
        LOG.debug("In-flight emit batches: {}; throttling for 100ms...", e);

      Utils.sleep(100);
      return false;
    }

    // All checked counters are below their limits, so the caller may proceed.
    return true;
  }

  public abstract void stopCleanly();
}
