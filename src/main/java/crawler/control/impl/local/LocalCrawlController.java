package crawler.control.impl.local;

import com.google.inject.Injector;

import crawler.Crawler;
import crawler.common.ComponentInitException;
import crawler.common.CrawlStatus;
import crawler.common.LinkChecker;
import crawler.common.LinkRewriter;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.CoverageIgnore;
import crawler.common.refresh.ChainedRefreshPolicy;
import crawler.common.refresh.RefreshPolicy;
import crawler.common.refresh.impl.AllOrNothingRefreshPolicy;
import crawler.common.refresh.impl.BatchIncrementalCrawlingRefreshPolicy;
import crawler.common.refresh.impl.ErrorsRefreshPolicy;
import crawler.common.refresh.impl.FetchedDateRefreshPolicy;
import crawler.common.refresh.impl.IDExactMatchRefreshPolicy;
import crawler.common.refresh.impl.IDRegexMatchRefreshPolicy;
import crawler.common.refresh.impl.IDStartsWithRefreshPolicy;
import crawler.common.refresh.impl.ScriptRefreshPolicy;
import crawler.common.refresh.impl.SitemapRefreshPolicy;
import crawler.common.script.DefaultScriptRunnerProvider;
import crawler.common.util.Utils;
import crawler.control.CrawlController;
import crawler.control.CrawlControllerException;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.Runner;
import crawler.crawldb.Store;
import crawler.crawldb.StoreException;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A controller to manage locally run {@link Crawler} instances
 */
public class LocalCrawlController implements CrawlController {
  private static final Logger LOG = LoggerFactory.getLogger(LocalCrawlController.class);

  public static final String LINK_QUEUE_COUNTER = "linkQueue";
  public static final String FETCHED_COUNTER = "fetchedItems";
  public static final String NEW_COUNTER = "newItems";
  public static final String PARSED_COUNTER = "parsedItems";
  public static final String TRANSFORMED_COUNTER = "transformedItems";
  public static final String EMITTED_COUNTER = "emittedItems";
  public static final String DISCARDED_COUNTER = "discardedItems";
  public static final String DELETED_COUNTER = "deletedItems";
  public static final String FAILED_COUNTER = "failedItems";

  public static final String[] COUNTERS = new String[] {
    LINK_QUEUE_COUNTER
    , FETCHED_COUNTER
    , NEW_COUNTER
    , PARSED_COUNTER
    , TRANSFORMED_COUNTER
    , EMITTED_COUNTER
    , DISCARDED_COUNTER
    , DELETED_COUNTER
    , FAILED_COUNTER
  };



  protected CrawlConfig.View config;
  protected Crawler crawler;
  protected CrawlDB crawlDB;
  private AtomicLong startTime = new AtomicLong(0);
  private AtomicLong endTime = new AtomicLong(0);
  private AtomicReference<Status> status = new AtomicReference<Status>(Status.READY);
  private Runner runner;
  private final Lock fatalErrorLock = new ReentrantLock();
  private boolean diagnosticMode;
  private List<CrawlControllerException> exceptions = Collections.synchronizedList(new ArrayList<CrawlControllerException>());
  private Injector injector;


  /**
   * Initialize this CrawlController settings
   * @param config the {@link CrawlConfig} view for this crawl
   * @throws ComponentInitException if there's a configuration error
   */
  @Override
  public void init(CrawlConfig.View config) throws ComponentInitException {
    this.config = config;
    this.injector = config.getFullConfig().getInjector();
    // Times and exceptions are reset so a re-initialized controller starts with no leftovers from
    // a previous crawl. A time of 0 means not yet set.
    startTime.set(0);
    endTime.set(0);
    exceptions.clear();
    // diagnosticMode must be read before the setup calls below, since they pass it to the
    // LinkChecker, LinkRewriter and ChainedRefreshPolicy.
    diagnosticMode = this.config.getGlobalBoolean("diagnosticMode", false);
    setupLinkLegality();
    setupLinkRewriting();
    setupRefreshPolicy();
    // The status is set to READY last, only after every setup step has succeeded.
    status.set(Status.READY);
  }

  /**
   * Sets the crawler and initializes the crawldb
   * @param crawler this controller's crawler
   * @param crawlerStore the crawlDB where we store candidates, fetched and parsed items
   * @throws ComponentInitException if there's a configuration error
   */
  @Override
  public void setCrawlerAndStore(Crawler crawler, Store crawlerStore) throws ComponentInitException {
    this.crawler = crawler;
    crawlDB = new CrawlDB(crawler, crawlerStore);
  }

  /**
   * Start crawling, or resume crawling from where we left off last time.
   * Used after a {@link CrawlController#stop()} to resume crawling.
   * @throws CrawlControllerException if there's a runtime error
   */
  @Override
  public synchronized void start() throws CrawlControllerException {
    LOG.info("start() called");

    //for access by other components, eg Crawler
    config.getFullConfig().setController(this);

    // The previous status is kept so each failure path below can roll back from STARTING. That
    // lets a later start() be tried again.
    Status previous = status.get();
    changeStatus("start()", Status.STARTING, false, Status.READY, Status.STOPPED);

    if (!crawler.isActive()) {
      status.set(previous);
      throw new CrawlControllerException("start() cannot be called after shutdown() has been called, make a new Crawler");
    }

    LOG.info("STARTING...");

    startTime.set(System.currentTimeMillis());
    endTime.set(0);

    try {
      // After stop() the crawldb is still open and only needs reopening. On a first start it has
      // to be opened.
      if (crawlDB.isOpen()) { //after stop()
        crawlDB.reopen();
      }
      else {
        crawlDB.open(); //open the store
      }
    }
    catch (ComponentInitException | StoreException e) {
      status.set(previous);
      throw new CrawlControllerException("Failed to open the crawldb", e);
    }

    //remember the current status so we can tell when the runner changes it
    Status waitStatus = status.get();
    // The Runner gets the live status and endTime references and updates them itself as the crawl
    // proceeds.
    runner = new Runner(crawler, crawlDB, status, endTime);
    runner.start();

    //we wait until the thread changes the status to RUNNING, the thread changes the status to ERROR, or an async abort() forces the ERROR status
    while (status.get().equals(waitStatus)) {
      Utils.sleep(100);
    }
  }

  /**
   * Stop the crawler cleanly. Can then be restarted.
   * @throws CrawlControllerException if there's a runtime error
   */
  @Override
  public synchronized void stop() throws CrawlControllerException {
    LOG.info("stop() called");

    // This is legal only while RUNNING. A FINISHED crawl returns quietly, and any other status
    // throws.
    if (!changeStatus("stop()", Status.STOPPING, true, Status.RUNNING)) {
      LOG.info("crawler is FINISHED already");
      return;
    }

    LOG.info("STOPPING...");
    runner.stopCleanly();
    Utils.doThreadJoin(runner);

    // The runner may have moved the status on its own while we joined it, for example to FINISHED
    // or ERROR. The crawldb is persisted and the status set to STOPPED only if it is still
    // STOPPING.
    if (status.get().equals(Status.STOPPING)) { //this is after stop() has been submitted
      try {
        crawlDB.updateInfoMap();
        crawlDB.persist();
      }
      catch (StoreException e) {
        throw fatalError("Failed to stop()", e);
      }
      status.set(Status.STOPPED);
      endTime.set(System.currentTimeMillis());
    }

    LOG.info("status={}", status.get().name());
  }

  /**
   * Abort the crawler in an error state
   * @throws CrawlControllerException if the crawler is neither RUNNING nor FINISHED
   */
  @Override
  public synchronized void abort() throws CrawlControllerException {
    LOG.info("abort() called");

    // checkStatus does not change the status. fatalError() is what moves it to ERROR.
    if (!checkStatus("abort()", true, Status.RUNNING)) {
      LOG.info("crawler is FINISHED already");
      return;
    }

    LOG.info("ABORTING...");
    fatalError("Aborted", null);
  }

  /**
   * Release this crawler's resources
   */
  @Override
  public synchronized void shutdown() {
    LOG.info("shutdown() called");

    if (null != crawler && crawler.isActive()) {
      LOG.info("SHUTTING DOWN...");

      try {
        // Only a RUNNING crawl is stopped first, so its crawldb is persisted before it is closed.
        if (status.get().equals(Status.RUNNING)) {
          stop();
        }

        //clear the linkChecker caches
        if (config.hasLinkChecker()) {
          config.getLinkChecker().clearCaches();
        }

        //close the crawldb
        crawlDB.shutdown();

        LOG.info("SHUTDOWN complete");
      }
      catch (CrawlControllerException | StoreException e) {
        // Errors here go through fatalError() instead of being thrown, because shutdown() declares
        // no exceptions.
        fatalError("Failed to shutdown()", e);
      }
      finally {
        //ok to do this, shutdown is synchronized
        crawler.shutdown();
      }
    }
    else {
      LOG.info("shutdown() was already called");
    }
  }

  /**
   * Notify this controller of a Fatal Error, blocks until the previous fatal error processing has finished.
   * @param msg an error message
   * @param cause the exception or null if there is none
   * @return the controller exception
   */
  public CrawlControllerException fatalError(String msg, Throwable cause) {
    boolean locked = false;

    // Callers queue on the lock one at a time, but once status is ERROR they stop waiting and go
    // on without it. Each caller still records and returns its own exception. An interrupt only
    // restarts the 100 ms wait.
    while (!locked && !status.get().equals(Status.ERROR)) {
      try {
        //attempt to lock, re-checking the status every 100ms
        locked = fatalErrorLock.tryLock(100, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e) {}
    }

    final CrawlControllerException exception;
    try {
      exception = null == cause ? new CrawlControllerException(msg) : new CrawlControllerException(msg, cause);
      exceptions.add(exception);
      // Only the first fatal error moves the status to ERROR and starts a handler thread. Later
      // errors are only recorded. The teardown runs on its own thread, so the caller isn't blocked
      // while the runner is aborted and joined.
      if (!status.get().equals(Status.ERROR)) {
        status.set(Status.ERROR);
        Thread t = new Thread(config.getID() + "-fatal-error-handler") {
          @Override
          public void run() {
            LOG.error("FATAL ERROR", exception);
            if (null != crawler)
              crawler.shutdown();
            if (null != runner) {
              runner.abort();
              Utils.doThreadJoin(runner);
            }
            if (null != crawlDB) {
              try {
                crawlDB.shutdown();
              }
              catch (Throwable t) {
                LOG.error("Failed to shutdown() the crawldb", t);
              }
            }
            runner = null;
            endTime.set(System.currentTimeMillis());
            LOG.error("status=ERROR", exception);
          }
        };
        t.start();
      }
    }
    finally {
      // The lock is released only if it was taken. A caller that left the loop because status was
      // already ERROR never held it.
      if (locked) {
        fatalErrorLock.unlock();
      }
    }

    return exception;
  }

  /**
   * @return the current {@link CrawlStatus} of this crawler
   */
  @Override
  public CrawlStatus getStatus() {
    try {
      if (null != crawlDB && crawlDB.isOpen()) {
        // A negative size is not copied into the counter. The counter then keeps its last value.
        int candidatesMapSize = crawlDB.getCandidatesMapSize();
        if (candidatesMapSize >= 0)
          crawler.getCounters().set(LINK_QUEUE_COUNTER, candidatesMapSize);
      }
      // The counters are deep-copied, so the returned status is a snapshot that later updates
      // don't change.
      return new CrawlStatus(config.getID()
                             , this.status.get()
                             , startTime.get()
                             , endTime.get()
                             , crawler.getCounters().deepCopy());
    }
    catch (StoreException e) {
      // StoreException is wrapped unchecked because getStatus() declares no checked exceptions.
      throw new RuntimeException(e);
    }
  }

  /**
   * @return the list of exceptions or null if there are none
   */
  @Override
  public synchronized List<CrawlControllerException> getExceptions() {
    // This returns the live synchronized list, not a copy. It returns null when no errors were
    // recorded.
    return exceptions.isEmpty() ? null : exceptions;
  }



  /**
   * Validates crawl configuration, throws an exception with a Map of all the validation errors
   * @param testConfig the config to validate
   * @throws CrawlConfigException if the configuration is not good to go
   */
  @Override
  public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
    // LinkedHashMap keeps errors in check order: start links, chunk size, then regexes.
    Map<String, String> errors = new LinkedHashMap<String, String>();
    errors.putAll(validateStartLinks(testConfig));
    errors.putAll(validateChunkSize(testConfig));
    errors.putAll(validateRegexProps(testConfig));
    if (!errors.isEmpty())
      throw new CrawlConfigException(errors);
  }

  protected Map<String, String> validateChunkSize(CrawlConfig.View testConfig) {
    HashMap<String, String> errors = new LinkedHashMap<String, String>();
    if (0 >= testConfig.getGlobalInteger("chunkSize")) {
      errors.put("chunkSize", "chunkSize must be > 0");
    }
    return errors;
  }

  protected Map<String, String> validateStartLinks(CrawlConfig.View testConfig) {
    HashMap<String, String> errors = new LinkedHashMap<String, String>();
    String[] startLinks = testConfig.getGlobalStringArray("startLinks");
    // Without at least one start link the per-link checks are meaningless, so this returns early.
    if (null == startLinks || 0 == startLinks.length) {
      errors.put("startLinks", "startLinks must contain at least 1 item");
      return errors;
    }
    for(String startLink : startLinks) {
      if (startLink.trim().length() < 1) {
        // Errors are keyed by property name, so a later bad start link replaces the message of an
        // earlier one.
        errors.put("startLinks", "Blank start-link specified");
      }
      if (startLink.contains("^")) {
        errors.put("startLinks", "Start-link '" + startLink + "' contains '" + "^" + "' (the embedded-content separator)");
      }
    }
    return errors;
  }

  protected Map<String, String> validateRegexProps(CrawlConfig.View testConfig) {
    String[] regexProps = new String[] {
      "includeRegexes"
      , "excludeRegexes"
      , "refreshIDRegexes"
    };

    HashMap<String, String> errors = new LinkedHashMap<String, String>();

    for(String regexProp : regexProps) {
      String[] regexes = testConfig.getGlobalStringArray(regexProp);
      if (null != regexes) {
        for(String regex : regexes) {
          try {
            Pattern.compile(regex);
          }
          catch(PatternSyntaxException e) {
            // Only the last malformed regex of each property is reported, because put() overwrites
            // by key.
            errors.put(regexProp, "Mal-formatted regex specified: '" + regex + "'");
          }
        }
      }
    }

    return errors;
  }


  //- HELPERS

  /**
   * Attempts to set the new status if the current status matches any of the legal statuses.
   * @param method the method name attempting the status change
   * @param newStatus the new status to update to
   * @param permitFinished whether returning false is the desired behavior when status==FINISHED
   * @param legalStatuses the (valid) statuses to check the current status against
   * @return true if able to update the the new status, false if the status is FINISHED and we are permitting finished
   * @throws CrawlControllerException if the status is FINISHED and we are not permitting finished, or the status is otherwise illegal
   */
  protected boolean changeStatus(String method, Status newStatus, boolean permitFinished, Status... legalStatuses) throws CrawlControllerException {
    for(Status s : legalStatuses) {
      // Each legal status is tried with compareAndSet, so two concurrent callers can't both leave
      // the same status. Only one of them wins the change.
      if (status.compareAndSet(s, newStatus)) { //atomically move from a legal status to the new one
        return true;
      }
    }


    // FINISHED is read after the CAS attempts, so it reflects the status at this moment.
    if (permitFinished && status.get().equals(Status.FINISHED)) {
      return false;
    }

    throw new CrawlControllerException(method + " cannot be called right now, status=" + status.get().name());
  }

  /**
   * Checks the current status against any of the legal statuses.
   * @param method the method name attempting the status change
   * @param permitFinished whether returning false is the desired behavior when status==FINISHED
   * @param legalStatuses the (valid) statuses to check the current status against
   * @return false if the status is FINISHED and we are permitting finished, true otherwise
   * @throws CrawlControllerException if the status is FINISHED and we are not permitting finished, or the status is otherwise illegal
   */
  protected boolean checkStatus(String method, boolean permitFinished, Status... legalStatuses) throws CrawlControllerException {
    for(Status s : legalStatuses) {
      if (s.equals(status.get())) { //this is a poor mans assert
        return true;
      }
    }

    if (permitFinished && status.get().equals(Status.FINISHED)) {
      return false;
    }

    throw new CrawlControllerException(method + " cannot be called right now, status=" + status.get().name());
  }


  //- INTERNALS

  @CoverageIgnore
  protected CrawlDB getCrawlDB() {
    return crawlDB;
  }

  /**
   * Setup the refresh policy
   * @throws ComponentInitException if there's a configuration error (mal-formatted regex)
   */
  private void setupRefreshPolicy() throws ComponentInitException {
    // refreshAll overrides every other refresh setting.
    if (config.getGlobalBoolean("refreshAll")) {
      config.getFullConfig().setRefreshPolicy(AllOrNothingRefreshPolicy.ALL);
      return; //short-circuit
    }

    // Policies are chained in the order they are added here.
    List<RefreshPolicy> policies = new ArrayList<RefreshPolicy>();

    if (config.getGlobalBoolean("refreshErrors")) {
      policies.add(new ErrorsRefreshPolicy());
    }

    if (config.getGlobalBoolean("refreshStartLinks")) {
      policies.add(new IDExactMatchRefreshPolicy(config.getGlobalStringArray("startLinks")));
    }

    int refreshOlderThan = config.getGlobalInteger("refreshOlderThan");
    // A value of -1 disables age-based refresh.
    if (-1 != refreshOlderThan) {
      policies.add(new FetchedDateRefreshPolicy(refreshOlderThan));
    }

    String[] refreshIDPrefixes = config.getGlobalStringArray("refreshIDPrefixes");
    if (null != refreshIDPrefixes) {
      policies.add(new IDStartsWithRefreshPolicy(refreshIDPrefixes));
    }

    String[] refreshIDRegexes = config.getGlobalStringArray("refreshIDRegexes");
    if (null != refreshIDRegexes) {
      policies.add(new IDRegexMatchRefreshPolicy(refreshIDRegexes));
    }

    String refreshScript = config.getGlobalString("refreshScript");
    if (null != refreshScript) {
      policies.add(new ScriptRefreshPolicy(refreshScript
                                          , injector.getProvider(DefaultScriptRunnerProvider.class).get().get()));
    }

    if (config.getGlobalBoolean("batch_incremental_crawling", false))
      policies.add(new BatchIncrementalCrawlingRefreshPolicy());

    if (config.getGlobalBoolean("sitemap_incremental_crawling", false))
      policies.add(new SitemapRefreshPolicy(config));

    // With no policies configured, nothing is refreshed, rather than using an empty chain.
    config.getFullConfig()
      .setRefreshPolicy(policies.isEmpty() ? AllOrNothingRefreshPolicy.NOTHING : new ChainedRefreshPolicy(policies, diagnosticMode));

    if (policies.isEmpty()) {
      LOG.warn("No refresh-policy configured, no items will be refreshed!");
    }
  }

  /**
   * Setup the LinkChecker
   * @throws ComponentInitException if there's a configuration error
   */
  private void setupLinkLegality() throws ComponentInitException {

    // restrictToTree defaults to true, so a LinkChecker is built unless it is turned off and no
    // extension or regex filters are given.
    boolean restrictToTree = config.getGlobalBoolean("restrictToTree", true);
    String[] excludeExt = config.getGlobalStringArray("excludeExtensions");
    String[] includeExt = config.getGlobalStringArray("includeExtensions");
    String[] excludeRegexes = config.getGlobalStringArray("excludeRegexes");
    String[] includeRegexes = config.getGlobalStringArray("includeRegexes");

    boolean checkLinkLegality = null != excludeExt
                                || null != includeExt
                                || null != excludeRegexes
                                || null != includeRegexes
                                || restrictToTree;

    // When no filter applies, no LinkChecker is set on the config. shutdown() checks
    // hasLinkChecker() for this reason.
    if (checkLinkLegality) {
      LinkChecker linkChecker = getLinkChecker(diagnosticMode);

      if (null != excludeExt) { linkChecker.addExcludeExtRegexes(linkChecker.makeExtRegexes(excludeExt, false)); }
      if (null != includeExt) { linkChecker.addIncludeExtRegexes(linkChecker.makeExtRegexes(includeExt, true)); }
      if (null != excludeRegexes) { linkChecker.addExcludeRegexes(excludeRegexes); }
      if (null != includeRegexes) { linkChecker.addIncludeRegexes(includeRegexes); }

      if (restrictToTree) {
        try {
          // Tree regexes are derived from the start links, so links outside the start links' trees
          // are rejected.
          linkChecker.addTreeRegexes(LinkChecker.makeTreeRegexes(config.getGlobalStringArray("startLinks")
                                                                 , config.getGlobalStringArray("legalURISchemes")
                                                                 , config.getGlobalStringArray("restrictToTreeIgnoredHostPrefixes")
                                                                 , config.getGlobalBoolean("restrictToTreeAllowSubdomains", false)
                                                                 , config.getGlobalBoolean("restrictToTreeUseHostAndPath", false)
                                                                 )
                                    );
        }
        catch (URISyntaxException e) {
          throw new ComponentInitException("Failed to initialize the LinkChecker", e);
        }
      }

      // All include, exclude and tree regexes must be added before compile().
      linkChecker.compile();

      LOG.info("LinkChecker configuration: {}{} ", Utils.NEWLINE, Utils.tab(linkChecker.toString(), 1));

      config.getFullConfig().setLinkChecker(linkChecker);
    }
  }

  /**
   * Subclasses can override this to supply a different LinkChecker.
   */
  public LinkChecker getLinkChecker(boolean diagnosticMode) {
    return new LinkChecker(10000, diagnosticMode);
  }

  /**
   * Setup the LinkRewriter
   * @throws ComponentInitException if there's a configuration error
   */
  private void setupLinkRewriting() throws ComponentInitException {
    // Defaulting to "" lets an absent or blank script skip rewriting entirely.
    String rewriteLinkScript = config.getGlobalString("rewriteLinkScript", "");
    if (null != rewriteLinkScript && !rewriteLinkScript.trim().isEmpty()) {
      LinkRewriter linkRewriter = new LinkRewriter(rewriteLinkScript, diagnosticMode, injector.getProvider(DefaultScriptRunnerProvider.class).get().get());
      config.getFullConfig().setLinkRewriter(linkRewriter);
    }
  }
}
