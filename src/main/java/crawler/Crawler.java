/*
 * Runs a crawl's fetch, emit and delete work on two fixed thread pools, while a crawl controller
 * decides what to submit and when. init builds the fetcher, crawl-db store, controller (which
 * receives this crawler and the store), optional delay queues, emitters and pools, in that order.
 * doFetch and doEmit wrap batches in callables and submit them through completion services whose
 * finished futures land in the caller's queue. Fetched or prefetched content goes through
 * processContent to fill each FetchItem before emitters see it. stopFetching and shutdown
 * coordinate through the volatile active and stopped flags and the pendingFetches counter.
 */
package crawler;

import com.google.common.collect.Sets;
import com.ixsadex.connectors.logging.ContextAwareCallable;
import com.ixsadex.connectors.utils.JobContext;

import crawler.common.Component;
import crawler.common.ComponentFactory;
import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.Counters;
import crawler.common.CrawlItem;
import crawler.common.CrawlItemException;
import crawler.common.CrawlPhase;
import crawler.common.DeleteItem;
import crawler.common.DeleteItemException;
import crawler.common.FetchItem;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.CoverageIgnore;
import crawler.common.util.Utils;
import crawler.control.CrawlController;
import crawler.control.impl.local.LocalCrawlController;
import crawler.crawldb.Store;
import crawler.emit.Emitter;
import crawler.fetch.Fetcher;
import crawler.prefetch.PrefetchFuture;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The crawler component. It provides the methods for asynchronously fetching, emitting and deleting.
 * The Crawler relies on the {@link CrawlController} to initiate the actions.
 */
public final class Crawler implements Component<Crawler> {

  private static final Logger LOG = LoggerFactory.getLogger(Crawler.class);

  /**
   * IDs of the datasources whose fetching has been stopped; a crawler removes its ID when it is initialized.
   */
  public static Set<String> STOPPED_DATASOURCES = Sets.newConcurrentHashSet();

  /**
   * Key of the delay queue shared by all fetches when per-host delays are off, and by IDs whose
   * host cannot be parsed or is absent.
   */
  private static final String FETCH_DELAY_DEFAULT_HOST = "";

  private CrawlConfig config;
  private CrawlController controller;

  private Fetcher fetcher;
  private List<Emitter> emitters;

  private ExecutorService fetchExecutor;
  /**
   * The first queue handed to doFetch; its completion service is cached in fetchECS so later calls
   * with the same queue skip the lock. Volatile so the unlocked identity check in doFetch sees the
   * write made under fetchSetupLock.
   */
  private volatile BlockingQueue<Future<Collection<FetchItem>>> fetchQueue;
  private ExecutorCompletionService<Collection<FetchItem>> fetchECS;
  private final Object fetchSetupLock = new Object();

  private ExecutorService emitExecutor;
  /**
   * Same caching scheme as fetchQueue, applied to doEmit with emitECS and emitSetupLock.
   */
  private volatile BlockingQueue<Future<Collection<CrawlItem>>> emitQueue;
  private ExecutorCompletionService<Collection<CrawlItem>> emitECS;
  private final Object emitSetupLock = new Object();

  /**
   * Minimum gap in milliseconds between fetch starts that share a delay queue; below 1, no delay
   * map is built and delayFetch is not called.
   */
  private int fetchDelayMS;
  private boolean fetchDelayMSPerHost;
  /**
   * Built only when fetchDelayMS >= 1 and null otherwise. Each queue holds one token whose expiry
   * marks when the next fetch on that queue may start.
   */
  private ConcurrentMap<String, DelayQueue<DelayedFetch>> delayQueueMap;

  /**
   * Read from the fetcher's "index_items_discarded" setting, default false; discardContent uses it
   * to keep some discarded items for indexing.
   */
  private boolean indexDiscardedContent;

  private Counters counters;

  /**
   * When true, a failed batch emit is retried item by item so only the failing items drop out;
   * when false, the whole batch fails for that emitter.
   */
  private boolean retryEmit;

  /**
   * Cleared by shutdownExecutors; once false, doFetch, doEmit and doDelete throw instead of
   * submitting, and stopFetching stops waiting.
   */
  private volatile boolean active;
  /**
   * While true, running fetch callables mark their remaining items as not fetched. stopFetching
   * resets it, but an aborting shutdown leaves it set.
   */
  private volatile boolean stopped;

  /**
   * Number of submitted fetch batches that have not finished processing yet
   */
  private AtomicInteger pendingFetches;

  /**
   * Resets the flags and the pending counter before building components, so a shutdown triggered
   * by a failed init starts from active=true.
   */
  @Override
  public void init(CrawlConfig.View config) throws ComponentInitException {
    this.config = config.getFullConfig();
    this.counters = new Counters(LocalCrawlController.COUNTERS);
    this.active = true;
    this.stopped = false;
    this.pendingFetches = new AtomicInteger(0);
    initComponents();
  }

  public String getID() {
    return this.config.getID();
  }
  
  public CrawlConfig getConfig() {
    return this.config;
  }

  public CrawlController getCrawlController() {
    return controller;
  }

  public Counters getCounters() {
    return this.counters;
  }

  public boolean isActive() {
    return this.active;
  }

  private void initComponents() throws ComponentInitException {
    try {
      LOG.info("*** crawler='{}'; Initializing...", getID());

      // Fetcher

      CrawlConfig.Key<Fetcher> fetcherConfigKey = this.config.getFetcherConfigKey();
      LOG.info("*** crawler='{}'; Initializing the fetcher: {}...", getID(), fetcherConfigKey.getComponentClass().getName());
      // The onFetcherComponent(true) call here and the matching false call below bracket the
      // fetcher, store, controller and delay-queue setup.
      this.config.onFetcherComponent(true);
      this.fetcher = ComponentFactory.<Fetcher>initComponent(this.config.new View<Fetcher>(fetcherConfigKey));

      // Crawl-DB-Store

      CrawlConfig.Key<Store> crawlDBStoreConfigKey = this.config.getCrawlDBStoreConfigKey();
      LOG.info("*** crawler='{}'; Initializing the crawldb store: {}...", getID(), crawlDBStoreConfigKey.getComponentClass().getName());
      Store crawlDBStore = ComponentFactory.<Store>initComponent(this.config.new View<Store>(crawlDBStoreConfigKey));

      // Crawl-Controller

      CrawlConfig.Key<CrawlController> crawlControllerConfigKey = this.config.getCrawlControllerConfigKey();
      LOG.info("*** crawler='{}'; Initializing the crawl-controller: {}...", getID(), crawlControllerConfigKey.getComponentClass().getName());
      this.controller = ComponentFactory.<CrawlController>initComponent(this.config.new View<CrawlController>(crawlControllerConfigKey));
      // The store is handed to the controller and not kept by the crawler.
      this.controller.setCrawlerAndStore(this, crawlDBStore);

      // Delay queue

      this.fetchDelayMS = this.config.getGlobalInteger("fetchDelayMS");
      this.fetchDelayMSPerHost = this.config.getGlobalBoolean("fetchDelayMSPerHost", false);

      // The default queue is seeded with an already-expired token so the first fetch does not
      // wait. For example, with fetchDelayMS=500, a fetch at time t takes the token and adds one
      // expiring at t+500, so the next fetch on that queue cannot start before then.
      if (this.fetchDelayMS >= 1) {
        DelayQueue<DelayedFetch> defaultDelayQueue = new DelayQueue<DelayedFetch>();
        defaultDelayQueue.add(new DelayedFetch(0L));

        this.delayQueueMap = new ConcurrentHashMap<String, DelayQueue<DelayedFetch>>();
        this.delayQueueMap.put(FETCH_DELAY_DEFAULT_HOST, defaultDelayQueue);
      }

      this.config.onFetcherComponent(false);

      // Emitter(s)

      List<CrawlConfig.Key<Emitter>> emitterConfigKeys = this.config.getEmitterConfigKeys();
      this.emitters = new ArrayList<Emitter>(emitterConfigKeys.size());
      for (CrawlConfig.Key<Emitter> emitterConfigKey : emitterConfigKeys) {
        LOG.info("*** crawler='{}'; Initializing an emitter: {}...", getID(), emitterConfigKey.getComponentClass().getName());
        Emitter emitter = ComponentFactory.<Emitter>initComponent(this.config.new View<Emitter>(emitterConfigKey));
        this.emitters.add(emitter);
      }
      this.retryEmit = this.config.getGlobalBoolean("retryEmit");

      // Fetch thread-pool
      int nFetchThreads = this.config.getGlobalInteger("fetchThreads");
      LOG.info("*** crawler='{}'; Creating the fetch thread-pool, size={}...", getID(), nFetchThreads);
      // Threads are named "<crawlerID>-fetcher-0", "-fetcher-1" and so on, in creation order.
      ExecutorService executorFetch = Executors.newFixedThreadPool(nFetchThreads,
          new ThreadFactory() {
            private volatile int threadIDCounter = 0;

            @Override
            public Thread newThread(Runnable r) {
              return new Thread(r, getID() + "-fetcher-" + this.threadIDCounter++);
            }
          });
      associateExecutor(true, executorFetch);

      // Emit thread-pool
      int nEmitThreads = this.config.getGlobalInteger("emitThreads");
      LOG.info("*** crawler='{}'; Creating the emit thread-pool, size={}...", getID(), nEmitThreads);
      ExecutorService executorEmit = Executors.newFixedThreadPool(nEmitThreads, new ThreadFactory() {
        private volatile int threadIDCounter = 0;

        @Override
        public Thread newThread(Runnable r) {
          return new Thread(r, getID() + "-emitter-" + this.threadIDCounter++);
        }
      });
      associateExecutor(false, executorEmit);


      // A re-initialized crawler is no longer listed as stopped, so its fetches run again.
      STOPPED_DATASOURCES.remove(getID());

      LOG.info("*** crawler='{}'; Initialization complete", getID());

      this.indexDiscardedContent = config.getBoolean(config.getFetcherConfigKey(), "index_items_discarded", false);

    } catch (ComponentInitException cie) {
      // Releases whatever was already built. If the controller was not yet set, shutdown treats
      // this as an abort and uses shutdownNow.
      shutdown();
      throw cie;
    }
  }

  /**
   * Replaces the fetch pool (isFetcher true) or the emit pool; a completion service already cached
   * keeps the pool it was built with.
   */
  public void associateExecutor(boolean isFetcher, ExecutorService executor) {
    if (isFetcher)
      this.fetchExecutor = executor;
    else
      this.emitExecutor = executor;
  }

  /**
   * Collects every violation into one exception keyed by setting name. A fetchDelayMS of 0 passes
   * and turns delays off.
   */
  @Override
  public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
    Map<String, String> errors = new HashMap<String, String>();

    if (0 >= testConfig.getGlobalInteger("fetchThreads"))
      errors.put("fetchThreads", "fetchThreads must be > 0");

    if (0 >= testConfig.getGlobalInteger("emitThreads"))
      errors.put("emitThreads", "emitThreads must be > 0");

    if (testConfig.getGlobalInteger("fetchDelayMS") < 0)
      errors.put("fetchDelayMS", "fetchDelayMS must be >= 0");

    if (!errors.isEmpty())
      throw new CrawlConfigException(errors);
  }

  /**
   * Returns the link unchanged when no rewriter is configured.
   */
  private String rewriteLink(String link) {
    return !this.config.hasLinkRewriter() ? link : this.config.getLinkRewriter().rewriteLink(link);
  }
  
  //runs the fetcher's prefetch inline and queues each prefetched item as an already completed future
 public void doPreFetch(AtomicBoolean stopPrefetch, BlockingQueue<Future<Collection<FetchItem>>> prefetchQueue, AtomicInteger fetchCounter) {
   // Failures of preFetch itself are logged and not propagated to the caller.
   try {
      Consumer<Content> contentConsumer = (content) -> {
        try {
          // Prefetched items get the rewritten content ID, batch 0, and are marked fetched before
          // their content is processed.
          CrawlItem crawlItem = new CrawlItem(rewriteLink(content.getID()), null);
          crawlItem.setBatchID(0L);
          crawlItem.setFetched(true);
          FetchItem fetchItem = new FetchItem(crawlItem);
          processContent(fetchItem, content, System.currentTimeMillis());
          // The item is wrapped in an already-completed future so consumers of the queue treat it
          // like a finished fetch batch.
          prefetchQueue.put(new PrefetchFuture(fetchItem));
        } catch (Throwable t) {
          LOG.error("Error while putting fetch item", t);
        } finally {
          // Counts every content handed to the consumer, including ones that failed before
          // reaching the queue.
          fetchCounter.incrementAndGet();
        }
      };
      
      this.fetcher.preFetch(contentConsumer, stopPrefetch);
   } catch (Exception e) {
     LOG.error("Error on prefetch", e);
   }
  }

  /**
   * Submits one batch whose completed future is later delivered to the given queue.
   */
  public void doFetch(Collection<FetchItem> fetchItems, BlockingQueue<Future<Collection<FetchItem>>> queue) {
    if (!isActive())
      throw new RuntimeException("Crawler is shutdown already");

    ExecutorCompletionService<Collection<FetchItem>> executor;
    // Fast path: identity check on the volatile field, without taking the lock.
    if (queue == this.fetchQueue)
      executor = this.fetchECS;
    else {
      synchronized (this.fetchSetupLock) {
        // The first queue seen becomes the cached one; any other queue gets a new completion
        // service per call, still running on the same fetch pool.
        if (null == this.fetchQueue) {
          executor = this.fetchECS = new ExecutorCompletionService<Collection<FetchItem>>(
              this.fetchExecutor, queue);
          this.fetchQueue = queue;
        } else if (queue == this.fetchQueue)
          executor = this.fetchECS;
        else
          executor = new ExecutorCompletionService<Collection<FetchItem>>(this.fetchExecutor,
                                              queue);
      }
    }
    
    //the pendingFetches is incremented so that stopFetching() can wait for batches still in progress
    this.pendingFetches.incrementAndGet();
    executor.submit(new FetchCallable(fetchItems));
  }

  /**
   * Same queue caching as doFetch. Emits are not counted in pendingFetches, so stopFetching does
   * not wait for them.
   */
  public void doEmit(Collection<CrawlItem> crawlItems, BlockingQueue<Future<Collection<CrawlItem>>> queue) {
    if (!isActive())
      throw new RuntimeException("Crawler is shutdown already");

    ExecutorCompletionService<Collection<CrawlItem>> executor;
    if (queue == this.emitQueue)
      executor = this.emitECS;
    else {
      synchronized (this.emitSetupLock) {
        if (null == this.emitQueue) {
          executor = this.emitECS = new ExecutorCompletionService<Collection<CrawlItem>>(
              this.emitExecutor, queue);
          this.emitQueue = queue;
        } else if (queue == this.emitQueue)
          executor = this.emitECS;
        else
          executor = new ExecutorCompletionService<Collection<CrawlItem>>(this.emitExecutor,
                                              queue);
      }
    }

    executor.submit(new EmitCallable(crawlItems));
  }

  /**
   * Runs directly on the emit pool and returns the future to the caller instead of routing it
   * through a completion service.
   */
  public Future<Collection<DeleteItem>> doDelete(Collection<DeleteItem> deletes) {
    if (!isActive())
      throw new RuntimeException("Crawler is shutdown already");

    return this.emitExecutor.submit(new DeleteCallable(deletes));
  }

  /**
   * Blocks the caller, polling every 100 ms, until no fetch batch is pending or the crawler shuts
   * down. Meanwhile queued and running batches mark their remaining items as not fetched.
   */
  public void stopFetching() {
    this.stopped = true;

    // The ID is recorded only when a fetcher key is configured.
    if (null != this.config.getFetcherConfigKey()) 
      STOPPED_DATASOURCES.add(this.config.getID());
    
    while (this.active && 0 != this.pendingFetches.get())
      Utils.sleep(100);
    
    // Reset so that batches submitted afterwards fetch normally.
    this.stopped = false;
  }

  /**
   * READY through STOPPED shut down gracefully, ERROR aborts, and any other status shuts the
   * executors down and then throws to reject the call.
   */
  @Override
  public synchronized void shutdown() {
    // A null controller means init failed before the controller was created, so the shutdown
    // aborts.
    boolean abort = null == getCrawlController();

    if (!abort) {
      CrawlController.Status status = getCrawlController().getStatus().getCrawlControllerStatus();
      switch (status) {
        case READY:
        case FINISHING:
        case FINISHED:
        case STOPPING:
        case STOPPED:
          break;
        case ERROR:
          abort = true;
          break;
        default:
          shutdownExecutors(abort);  // for the sake of a clean exit
          throw new RuntimeException("status=" + status + "; improper shutdown() call, use getCrawlController().shutdown()");
      }
    }

    shutdownExecutors(abort);
  }

  /**
   * Runs only once because of the active check. The fetch pool is stopped before the fetcher, and
   * the emit pool before the emitters, so running tasks never use a closed component.
   */
  private void shutdownExecutors(boolean abort) {
    if (!this.active) return;   // this is effectively synchronized
    
    this.active = false;
    
    if (null != this.fetchExecutor) {
      LOG.info("Waiting for the 'fetchExecutor' to terminate...");
      if (abort) {
        // Set before shutdownNow so interrupted fetch callables skip their remaining items instead
        // of fetching them.
        this.stopped = true;
        this.fetchExecutor.shutdownNow();
      }
      else 
        this.fetchExecutor.shutdown();
      Utils.waitForTermination(this.fetchExecutor);
    }
    
    if (null != this.fetcher)
      this.fetcher.shutdown();

    if (null != this.emitExecutor) {
      LOG.info("Waiting for the 'emitExecutor' to terminate...");
      if (abort)
        this.emitExecutor.shutdownNow();
      else
        this.emitExecutor.shutdown();
      Utils.waitForTermination(this.emitExecutor);
    }

    if (null != this.emitters) {
      for (Emitter emitter : this.emitters)
        emitter.shutdown();
    }
  }

  /* Callables */

  private class FetchCallable extends ContextAwareCallable<Collection<FetchItem>> {

    private final Collection<FetchItem> fetchItems;

    /**
     * Captures the job context when the callable is created, on the submitting thread.
     */
    private FetchCallable(Collection<FetchItem> fetchItems) {
      super(buildJobContext(config));
      this.fetchItems = fetchItems;
    }

    /**
     * Processes items in order and returns the same collection after updating each item in place.
     */
    @Override
    public Collection<FetchItem> callWithContext() {
      try {
        for (FetchItem fi : fetchItems) {
          // Skip the fetch if the crawler has been stopped
          if (Crawler.this.stopped) {
            fi.setFetched(false);   // to mark as not touched
            continue;
          }

          // Stays 0 if delayFetch throws before the timestamp is taken, and the failed item
          // records that 0.
          long fetchedDate = 0L;
          Content content;

          try {
            if (Crawler.this.fetchDelayMS >= 1)
              delayFetch(fi.getID());

            fetchedDate = System.currentTimeMillis();

            content = Crawler.this.fetcher.fetch(fi.getID(), fi.getLastModified(),
                                      fi.getContentSignature());
            // A null result is treated like a thrown exception.
            if (null == content)
              throw new IllegalStateException("fetch() returned null");
          } catch (Exception e) {
            // A failed item gets no links and a FETCH-phase error, and is counted both as fetched
            // and as failed.
            fi.setFetchedDate(fetchedDate);
            fi.setLinks(Collections.<String>emptySet());
            fi.setError(new CrawlItemException("This item failed during fetch()", e, CrawlPhase.FETCH));

            LOG.info("fetch() failure: {}{}", Utils.NEWLINE, Utils.tab(fi.toString(), 1));
            Crawler.this.counters.inc("fetchedItems");
            Crawler.this.counters.inc("failedItems");
            continue;
          }

          Crawler.this.counters.inc("fetchedItems");
          // Still the date from an earlier crawl, because processContent has not run yet; 0 means
          // the item had not been fetched before, so it counts as new.
          if (0L == fi.getFetchedDate())
            Crawler.this.counters.inc("newItems");

          processContent(fi, content, fetchedDate);
        }
        
        return this.fetchItems;
      } finally {
        // Decremented even when the loop throws, so stopFetching cannot wait forever on a failed
        // batch.
        Crawler.this.pendingFetches.decrementAndGet();
      }
    }

    /**
     * Picks the queue by host when fetchDelayMSPerHost is set, otherwise the default queue, then
     * takes that queue's token and queues a new one fetchDelayMS ahead.
     */
    private void delayFetch(String id) {
      String host = FETCH_DELAY_DEFAULT_HOST;
      if (Crawler.this.fetchDelayMSPerHost) {
        try {
          host = new URI(id).getHost();
        } catch (URISyntaxException use) {
          LOG.info("Failed to parse host in order to apply {} logic, invalid URI: '{}'",
                        "fetchDelayMSPerHost", id, use);
        }
        // IDs without a host share the default delay queue
        if (null == host)
          host = FETCH_DELAY_DEFAULT_HOST;
      }

      // Double-checked creation: the lock is taken only for a host not seen yet, and each new
      // queue is seeded with an expired token so a host's first fetch does not wait.
      DelayQueue<DelayedFetch> delayQueue = Crawler.this.delayQueueMap.get(host);
      if (null == delayQueue) {
        synchronized (Crawler.this.delayQueueMap) {
          delayQueue = Crawler.this.delayQueueMap.get(host);
          if (null == delayQueue) {
            Crawler.this.delayQueueMap.put(host, delayQueue = new DelayQueue<DelayedFetch>());
            delayQueue.add(new DelayedFetch(0L));
          }
        }
      }
      Utils.dequeue(delayQueue);
      delayQueue.add(new DelayedFetch(Crawler.this.fetchDelayMS));
    }
  }
  
  /**
   * A discarded item is kept for indexing only when the flag is on, the content has fields and the
   * skip-reason field is present; then it is just logged and counted. Otherwise the item itself is
   * discarded with the content's message.
   */
  private void discardContent(FetchItem item, Content content) {
      if (content.isDiscarded()) {
          String discardedMessage = content.getDiscardMessage();
          
          if (indexDiscardedContent && !content.getFields().isEmpty() && content.getField("_lw_skipped_reason_s") != null) {
              // Builds "[ id ]" when there is no fetched ID, "[ id -> fetchedID ]" for an alias,
              // and "[ fetchedID ]" otherwise.
              String idStr = "[ " + (null == item.getFetchedID() ? item.getID() :
                (item.isAlias() ? item.getID() + " -> " + item.getFetchedID() :
                  item.getFetchedID())) + " ]";
              
              LOG.info("fetch discarded document metadata(msg='{}'): {}", discardedMessage, idStr);
              counters.inc("discardedItems");   
          } else {
              item.discard(content.getDiscardMessage(), counters.getCounter("discardedItems"));
          }
      }
  }
  
  /**
   * reqTime is measured from the fetched date that processContent sets just before calling this,
   * so for a normal fetch it spans the fetch call. For prefetch, that date is taken right before
   * processing.
   */
  private void logFetch(FetchItem fi) {
      if (fi.isAlias())
          LOG.info("fetch() (alias): [ {} -> {} ] reqTime={}ms", fi.getID(), fi.getFetchedID(),
            (System.currentTimeMillis() - fi.getFetchedDate()));
        else if (fi.isDeleted())
          LOG.info("fetch() (delete): [ {} ] reqTime={}ms ", fi.getFetchedID(),
            (System.currentTimeMillis() - fi.getFetchedDate()));
        else
          LOG.info("fetch(): [ {} ] reqTime={}ms ", fi.getFetchedID(),
            (System.currentTimeMillis() - fi.getFetchedDate()));
  }
  
  /**
   * Shared by the fetch and prefetch paths; afterwards the item holds the content, links,
   * signature and dates, with any earlier error cleared.
   */
  private void processContent(FetchItem fi, Content content, long fetchedDate) {
      // Handle content marked for deletion
      if (content == Content.DELETED || content.delete()) {
        String deleteByField = content.getDeleteByField();
        content = new Content(fi.getID(), 0L, (byte[]) null);
        fi.delete(deleteByField);
      }
      fi.setFetchedID(content.getID());
      fi.setFetchedDate(fetchedDate);

      logFetch(fi);
      discardContent(fi, content);

      if (content.hasLinks())
        fi.setLinks(content.getLinks());
      
      if (content.hasMapLinks())
        fi.setLinksMap(content.getLinksMap());

      fi.setContent(content);
      fi.setLastModified(content.getLastModified());
      // The first value of a "signature_s" field, when present, overrides the content's own
      // signature on both the item and its content.
      fi.setContentSignature(content.hasField("signature_s") ?
        (String)content.getField("signature_s").getValues().get(0) : content.getSignature());
      if (content.hasField("signature_s")) {
          fi.getContent().setSignature((String)content.getField("signature_s").getValues().get(0));
      }
      
      fi.clearError();

      // Copied into the content so emitters receive the parent ID and the fetch date with the
      // document.
      content.setString("parent", fi.getParentID());
      content.setLong("fetchedDate", fi.getFetchedDate());
  }

  private class EmitCallable extends ContextAwareCallable<Collection<CrawlItem>> {

    private final Collection<CrawlItem> crawlItems;

    private EmitCallable(Collection<CrawlItem> crawlItems) {
      super(buildJobContext(config));
      this.crawlItems = crawlItems;
    }

    /**
     * Emitters run in order, and each gets only the items that survived the earlier ones. With
     * retryEmit on, 3 items A, B, C where emitter 1 rejects only B give emitter 2 A and C, then
     * emittedItems +2 and failedItems +1. With retryEmit off, any batch failure empties the list
     * and later emitters are skipped.
     */
    @Override
    public Collection<CrawlItem> callWithContext() {
      // Initialize to all input items & whittle down
      List<CrawlItem> itemsToEmit = new ArrayList<CrawlItem>(this.crawlItems);
      for (int i = 0; i < Crawler.this.emitters.size(); ++i) {
        if (!itemsToEmit.isEmpty()) {
          boolean success = doEmit(i, itemsToEmit, Crawler.this.retryEmit);
          if (!success && !Crawler.this.retryEmit)
            itemsToEmit.clear();
        }
      }

      long emitDate = System.currentTimeMillis();

      // Content is dropped from every input item, including failed ones, after all emitters have
      // run.
      for (CrawlItem ci : this.crawlItems)
        ci.nullifyContent();   // free memory as early as is possible

      for (CrawlItem ci : itemsToEmit)
        ci.setEmittedDate(emitDate);

      Crawler.this.counters.inc("emittedItems", itemsToEmit.size());
      Crawler.this.counters.inc("failedItems", this.crawlItems.size() - itemsToEmit.size());
      if (!itemsToEmit.isEmpty())
          LOG.info("emit(): {} item{} emitted successfully", itemsToEmit.size(), (itemsToEmit.size() > 1 ? "s" : ""));
      return this.crawlItems;
    }

    /**
     * Returns false if any item failed. The per-item retry calls this again with retry=false, so
     * it recurses only one level, and itr.remove drops failed items from the caller's list.
     */
    private boolean doEmit(int emitterNum, Collection<CrawlItem> itemsToEmit, boolean retry) {
      boolean success = true;

      try {
        List<Content> contentToEmit = new ArrayList<Content>(itemsToEmit.size());
        for (CrawlItem ci : itemsToEmit)
          contentToEmit.add(ci.getContent());

        Crawler.this.emitters.get(emitterNum).emit(contentToEmit);
      } catch (Exception e) {
        // An OutOfMemoryError wrapped as the cause is rethrown rather than recorded as an item
        // error.
        if (e.getCause() instanceof OutOfMemoryError) {
          throw (OutOfMemoryError)e.getCause();
        }
        
        if (retry) {
          LOG.info("Emitter #" + (emitterNum + 1) + " of " +
            Crawler.this.emitters.size() + ": failed batch emit(), retrying each individual item", e);

          Iterator<CrawlItem> itr = itemsToEmit.iterator();
          while (itr.hasNext()) {
            if (!doEmit(emitterNum, Collections.singletonList(itr.next()), false)) {
              itr.remove();
              success = false;
            }
          }
        } else {
          // Every item in the failed batch gets an EMIT error that carries the emitter index.
          for (CrawlItem ci : itemsToEmit) {
            ci.setError(new CrawlItemException("Emitter #" + (emitterNum + 1) + " of " + 
              Crawler.this.emitters.size() + ": this item failed during emit()", e, CrawlPhase.EMIT, emitterNum));
            ci.nullifyContent();   // free memory
            LOG.warn("emit() failure: {}{}", Utils.NEWLINE, Utils.tab(ci.toString(), 1));
          }
          success = false;
        }
      }

      return success;
    }
  }

  private class DeleteCallable extends ContextAwareCallable<Collection<DeleteItem>> {

    private final Collection<DeleteItem> deletes;

    private DeleteCallable(Collection<DeleteItem> deletes) {
      super(buildJobContext(config));
      this.deletes = deletes;
    }

    /**
     * Sends the same ID map to each emitter; the first failure stops the remaining emitters. Every
     * item is marked deleted either way, and on failure each carries the same exception.
     */
    @Override
    public Collection<DeleteItem> callWithContext() {
      DeleteItemException ex = null;
      Map<String,String> deleteIDs = makeIDList(this.deletes);
      for (int i = 0; i < Crawler.this.emitters.size(); ++i) {
        try {
          Crawler.this.emitters.get(i).delete(deleteIDs);
        } catch (Exception e) {
          if (e.getCause() instanceof OutOfMemoryError) {
            throw (OutOfMemoryError)e.getCause();
          }
          
          ex = new DeleteItemException("Emitter #" + (i + 1) + " of " + Crawler.this.emitters.size() +
            ": the batch of items containing this item failed during delete()", e, i);
          break;
        }
      }

      boolean success = null == ex;
      for (DeleteItem di : this.deletes) {
        di.markAsDeleted();
        if (success)
          LOG.info("delete(): [ {} ]", di.getID());
        else {
          di.setDeleteError(ex);
          LOG.warn("delete() failure: {} {}", Utils.NEWLINE, Utils.tab(di.toString(), 1));
        }
      }

      if (success) {
        Crawler.this.counters.inc("deletedItems", this.deletes.size());
        LOG.info("Successfully deleted {} item{}", this.deletes.size(), (this.deletes.size() > 1 ? "s" : ""));
      }

      return this.deletes;
    }

    /**
     * Duplicate IDs collapse into one entry, with the last delete-by field winning, while the
     * success count still uses the full input size.
     */
    private Map<String,String> makeIDList(Collection<DeleteItem> deletes) {
      Map<String,String> deleteIDs = new HashMap<String,String>(deletes.size());
      for (DeleteItem di : deletes)
        deleteIDs.put(di.getID(), di.getDeleteByField());
      return deleteIDs;
    }
  }

  /**
   * Token for a delay queue: it expires once the current time reaches start.
   */
  private static class DelayedFetch implements Delayed {

    /**
     * Absolute expiry time in epoch milliseconds.
     */
    private long start;

    public DelayedFetch(long delay) {
      this.start = System.currentTimeMillis() + delay;
    }

    @Override
    public long getDelay(TimeUnit unit) {
      // Becomes zero or negative once expired, which lets the delay queue release the token.
      return unit.convert(this.start - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    @CoverageIgnore
    public int compareTo(Delayed o) {
      // Assumes the other element is also a DelayedFetch, the only type these queues hold.
      if (this.start < ((DelayedFetch)o).start) return -1;
      if (this.start > ((DelayedFetch)o).start) return 1;
      return 0;
    }
  }

  /**
   * Builds the context map each callable carries, from the collection ID, connector type,
   * datasource ID and the "jobRunId" global setting.
   */
  public static Map<String, String> buildJobContext(CrawlConfig config) {
    return JobContext.builder()
      .withCollection(config.getCollectionId())
      .withConnectorType(config.getConnectorType())
      .withDatasourceId(config.getID())
      .withJobRunId(config.getGlobalString("jobRunId")).build();
  }
}
