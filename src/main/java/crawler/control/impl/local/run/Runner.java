/*
 * Runs one crawl as a thread. It marks the status RUNNING, runs the crawler's pre-fetch on a
 * separate thread and waits for it, then starts four pipeline stages. The stages share three
 * queues, each with an in-flight counter: fetch futures, embedded content containers and emit
 * futures. The runner polls until the fetch producer ends or a stop or abort arrives. On a natural
 * end it drains the pipeline through stopCleanly, then persists the crawl DB and records the end
 * time. stopCleanly and abort are guarded by compare-and-set, so only the first call of each does
 * anything.
 */
package crawler.control.impl.local.run;

import com.ixsadex.connectors.logging.ContextAwareThread;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.EmbeddedContentContainer;
import crawler.common.FetchItem;
import crawler.common.util.Utils;
import crawler.control.CrawlController.Status;
import crawler.control.impl.local.LocalCrawlController;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.consumer.ContainerConsumer;
import crawler.control.impl.local.run.consumer.EmitConsumer;
import crawler.control.impl.local.run.consumer.FetchConsumer;
import crawler.control.impl.local.run.producer.FetchProducer;
import crawler.crawldb.StoreException;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Runner extends ContextAwareThread {
  private static final Logger LOG = LoggerFactory.getLogger(RunnerThread.class);

  private Crawler crawler;

  private CrawlDB crawlDB;
  private AtomicReference<Status> status;
  private AtomicLong endTime;
  private AtomicBoolean stopped, aborted;
  private int fetchThreads, emitThreads;
  private boolean diagnosticMode;
  private AtomicInteger fetchCounter, containerCounter, emitCounter;
  private RunnerThread[] runnerThreads;
  private FetchProducer fetchProducer;
  private FetchConsumer fetchConsumer;
  private ContainerConsumer containerConsumer;
  private EmitConsumer emitConsumer;
  private BlockingQueue<Future<Collection<FetchItem>>> fetchQueue;
  private BlockingQueue<EmbeddedContentContainer> containerQueue;
  private BlockingQueue<Future<Collection<CrawlItem>>> emitQueue;
  private Thread prefetchThread;
  private AtomicBoolean stopPrefetch;

  public Runner(Crawler crawler, CrawlDB crawlDB,
      AtomicReference<Status> status, AtomicLong endTime) {
    // The job context built from the crawler config is what this thread runs with; the pre-fetch
    // thread and each container worker build their own from the same config.
    super(Crawler.buildJobContext(crawler.getConfig()));

    this.crawler = crawler;
    this.crawlDB = crawlDB;
    this.status = status;
    this.endTime = endTime;

    stopped = new AtomicBoolean(false);
    aborted = new AtomicBoolean(false);
    fetchThreads = this.crawler.getConfig().getGlobalInteger("fetchThreads");

    fetchCounter = new AtomicInteger(0);
    fetchQueue = new LinkedBlockingQueue<Future<Collection<FetchItem>>>();

    containerCounter = new AtomicInteger(0);
    containerQueue = new LinkedBlockingQueue<EmbeddedContentContainer>();

    emitThreads = this.crawler.getConfig().getGlobalInteger("emitThreads");
    emitCounter = new AtomicInteger(0);
    emitQueue = new LinkedBlockingQueue<Future<Collection<CrawlItem>>>();

    diagnosticMode = this.crawler.getConfig().getGlobalBoolean("diagnosticMode", false);

    this.setName(this.crawler.getID() + "-" + this.getClass().getSimpleName());
    // Any uncaught failure in this thread becomes a fatal error on the local controller. The same
    // handler is copied to every stage thread below, and from there to the container worker
    // threads.
    this.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread t, Throwable e) {
        ((LocalCrawlController) crawler.getCrawlController()).fatalError("Failed inside " + t.getName(), e);
      }
    });

    // Slot order matters: abort treats index 0 as the producer and handles it apart, and its loop
    // over the rest starts at 1.
    runnerThreads = new RunnerThread[4];
    runnerThreads[0] = fetchProducer = new FetchProducer(this.crawler, this.crawlDB); // 1 x real-time fetch producer
    runnerThreads[1] = fetchConsumer = new FetchConsumer(this.crawler, this.crawlDB); // 1 x fetch consumer
    runnerThreads[2] = containerConsumer = new ContainerConsumer(this.crawler, this.crawlDB);
    runnerThreads[runnerThreads.length - 1] = emitConsumer = new EmitConsumer(this.crawler, this.crawlDB); // 1 x emit consumer

    // Every stage gets the same queue and counter objects, so a counter raised in one stage can be
    // lowered in another. Runner's drain loops rely on this.
    for (RunnerThread rt : runnerThreads) {
      rt.fetchThreads = fetchThreads;
      rt.fetchCounter = fetchCounter;
      rt.fetchQueue = fetchQueue;

      rt.containerCounter = containerCounter;
      rt.containerQueue = containerQueue;

      rt.emitThreads = emitThreads;
      rt.emitCounter = emitCounter;
      rt.emitQueue = emitQueue;

      rt.diagnosticMode = diagnosticMode;

      rt.setName(this.crawler.getID() + "-" + rt.getClass().getSimpleName());
      rt.setUncaughtExceptionHandler(this.getUncaughtExceptionHandler());
    }

    // Runs the crawler's pre-fetch step before the runner threads start.
    prefetchThread = new ContextAwareThread(Crawler.buildJobContext(crawler.getConfig())) {
      @Override
      public void runWithContext() {
        crawler.doPreFetch(stopPrefetch, fetchQueue, fetchCounter);
      }
    };
    // The anonymous pre-fetch thread reads this field only when it runs, and it is started only in
    // runWithContext, so it sees this flag even though the flag is assigned after the thread is
    // built.
    stopPrefetch = new AtomicBoolean(false);
  }

  /**
   * Shuts the pipeline down in data-flow order so nothing upstream can refill a queue that has
   * already been drained: producer, then fetch consumer, then container consumer, then emit
   * consumer. An abort during the waits ends the counter polling early.
   */
  public void stopCleanly() {
    if (stopped.compareAndSet(false, true)) {
      stopPrefetch.set(true);
      if (fetchProducer.isAlive()) {
        fetchProducer.stopCleanly();
        LOG.info("Waiting on {}...", fetchProducer.getClass().getSimpleName());
        Utils.doThreadJoin(fetchProducer);
      }

      // Fetch work already handed out can still finish; the loop below waits for fetchCounter to
      // reach zero before the fetch consumer is stopped.
      crawler.stopFetching();

      while (0 != fetchCounter.get() && !aborted.get())
        Utils.sleep(100);

      fetchConsumer.stopCleanly();
      LOG.info("Waiting on {}...", fetchConsumer.getClass().getSimpleName());
      Utils.doThreadJoin(fetchConsumer);

      containerConsumer.stopCleanly();
      LOG.info("Waiting on {}...", containerConsumer.getClass().getSimpleName());
      Utils.doThreadJoin(containerConsumer);

      // Checked only after the container consumer has joined, because container workers enqueue
      // emit batches; waiting earlier could see zero while a worker is still adding work.
      while (0 != emitCounter.get() && !aborted.get())
        Utils.sleep(100);

      emitConsumer.stopCleanly();
      LOG.info("Waiting on {}...", emitConsumer.getClass().getSimpleName());
      Utils.doThreadJoin(emitConsumer);
    }
  }

  /**
   * Unlike stopCleanly, this never waits on the in-flight counters. Each stage is flagged,
   * interrupted and joined in turn, so queued fetches, containers and emits may be dropped.
   */
  public void abort() {
    if (aborted.compareAndSet(false, true)) {
      stopPrefetch.set(true);
      LOG.info("Aborting {}...", fetchProducer.getClass().getSimpleName());
      fetchProducer.stopCleanly();
      fetchProducer.interrupt();

      crawler.stopFetching();
      Utils.doThreadJoin(fetchProducer);

      // Starts at 1 because the producer at index 0 was already stopped and joined above.
      for (int i = 1; i < runnerThreads.length; i++) {
        RunnerThread rt = runnerThreads[i];
        LOG.info("Aborting {}...", rt.getClass().getSimpleName());
        rt.stopCleanly();
        rt.interrupt();
        Utils.doThreadJoin(rt);
      }
    }
  }

  @Override
  public void runWithContext() {
    status.set(Status.RUNNING);
    prefetchThread.start();
    try {
      // An interrupt while waiting is only logged, and the runner goes on to the stop check.
      prefetchThread.join();
    } catch (InterruptedException e) {
      LOG.error("Error while waiting for prefetch", e);
    }
    if (stopped.get() || aborted.get())
      return; // Bail if we have been stopped or aborted

    for (RunnerThread rt : runnerThreads)
      rt.start();

    // The producer ending is the signal that the crawl has no more work to generate.
    while (!stopped.get() && !aborted.get() && fetchProducer.isAlive())
      Utils.sleep(100);

    // This runs only when the run ended by itself; an external stopCleanly or abort leaves
    // persistence and the final status to its caller.
    if (!stopped.get() && !aborted.get()) {
      stopCleanly();
      // The compare-and-set ensures persistence and FINISHED happen only if nothing else changed
      // the status away from RUNNING during the drain.
      if (status.compareAndSet(Status.RUNNING, Status.FINISHING)) {
        try {
          crawlDB.updateInfoMap();
          crawlDB.persist();
        } catch (StoreException se) {
          // Wrapped so the failure reaches the uncaught handler and becomes a fatal controller
          // error.
          throw new RuntimeException(se);
        }

        endTime.set(System.currentTimeMillis());
        status.set(Status.FINISHED);
      }
    }
  }
}
