/*
 * Runs one crawl job by driving an external crawler and copying its progress into the job status.
 * init builds the crawl configuration, optionally wires in a parser with its own thread pool, and
 * resets the stop, abort and shutdown flags. start builds the crawler, starts its controller and
 * polls it once a second until it finishes, stops or errors. stop and abort may arrive from other
 * threads while start polls; atomic flags make each act once, and shutdown, which runs at most
 * once, records the checkpoint and the final job state.
 */
package com.ixsadex.connectors.anda;

import com.google.common.base.Strings;
import com.google.inject.Injector;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.exception.InvalidDataSourceException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;

import crawler.Crawler;
import crawler.common.ComponentInitException;
import crawler.common.CrawlStatus;
import crawler.common.config.CrawlConfig;
import crawler.control.CrawlControllerException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndaFetcher extends Fetcher {

  private static final Logger LOG = LoggerFactory.getLogger(AndaFetcher.class);
  /**
   * Checkpoint key holding the epoch milliseconds at which the latest run that was neither stopped
   * nor aborted began.
   */
  public static final String START_JOB_DATE = "start_job_date";

  private final Parsers parsers;
  private final CrawlConfigProvider configProvider;
  private final Provider<ItemReadWriteStore<ParserConfig>> parserStoreProvider;
  private final Injector injector;
  private CrawlConfig config;
  private Crawler crawler;
  private AtomicBoolean stopped;
  private AtomicBoolean aborted;
  private AtomicBoolean shutdown;
  private DataSource ds;
  private SolrClientFactory solrClientFactory;
  private FusionParser fusionParser;
  private long startJobDate;

  @Inject
  public AndaFetcher(SolrClientFactory solrClientFactory,
                     Parsers parsers,
                     Provider<ItemReadWriteStore<ParserConfig>> parserStoreProvider,
                     Injector injector)
  {
    this.solrClientFactory = solrClientFactory;
    this.parsers = parsers;
    this.parserStoreProvider = parserStoreProvider;
    this.configProvider = new DefaultCrawlConfigProvider();
    this.injector = injector;
  }

  /**
   * Package-private variant that lets callers in this package supply the CrawlConfigProvider in
   * place of DefaultCrawlConfigProvider.
   */
  AndaFetcher(SolrClientFactory solrClientFactory,
              Parsers parsers,
              CrawlConfigProvider configProvider,
              Provider<ItemReadWriteStore<ParserConfig>> parserStoreProvider,
              Injector injector)
  {
    this.solrClientFactory = solrClientFactory;
    this.parsers = parsers;
    this.parserStoreProvider = parserStoreProvider;
    this.configProvider = configProvider;
    this.injector = injector;
  }

  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);
    this.config = configProvider.get(job);
    config.setInjector(this.injector);
    ds = job.getDataSource();
    String parserId = ds.getParserId();
    // With no parser id, no splitter is set here and no parsing pool is created.
    if(!Strings.isNullOrEmpty(parserId)) {
      try {
        ParsingComponent pc = parsers.getParsingComponent(parserId);
        ParserConfig parserConfig = parserStoreProvider.get().getItem(parserId).get();
        // Pool threads are named ParsingExecutorService-0, -1 and so on, and use the JVM's default
        // uncaught-exception handler.
        ExecutorService parsingExecutorService = Executors.newFixedThreadPool(10, new ThreadFactory() {
          private AtomicInteger threadIDCounter = new AtomicInteger(0);
          @Override
          public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setName("ParsingExecutorService-" + threadIDCounter.getAndIncrement());
            thread.setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
            return thread;
          }
        });
        this.fusionParser = new FusionParser(pc, parserConfig, parsingExecutorService);
        config.setSplitter(this.fusionParser);
      } catch (RuntimeException e) {
        throw new InvalidDataSourceException("The provided Parser configuration ID is invalid", e);
      }
    }
    // The flags are recreated on each init, so every job starts neither stopped nor aborted.
    this.stopped = new AtomicBoolean(false);
    this.aborted = new AtomicBoolean(false);
    this.shutdown = new AtomicBoolean(false);
  }

  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    super.start(lastCheckpoint);

    try {
      // The previous checkpoint and the job status id are set before buildCrawler reads the
      // config; a build failure marks the job failed, and start returns without polling.
      config.setCheckpoint(lastCheckpoint);
      config.setGlobalString("jobRunId", job.getJobStatus().getId());
      crawler = config.buildCrawler();
    } catch (ComponentInitException e) {
      job.getJobStatus().failed(e);
      return;
    }
    try {
      startJobDate = System.currentTimeMillis();
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      // The controller starts with the fetcher's class loader as the context loader, and the
      // caller's loader is put back afterwards.
      Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
      crawler.getCrawlController().start();
      Thread.currentThread().setContextClassLoader(cl);
    } catch (CrawlControllerException e) {
      job.getJobStatus().failed(e);
      return;
    }
    while (running) {
      try {
        // An interrupt while waiting is treated as an abort of the whole crawl.
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        abort();
        return;
      }
      CrawlStatus s = crawler.getCrawlController().getStatus();
      setStatus(s);
      // Counters are copied on every tick before the state checks, so the job status reflects the
      // last poll even when the loop ends here.
      if (s.isFinished() || s.isStopped()) {
        break;
      }
      if (s.isError()) {
        // An error after an abort is not reported as a job failure, but shutdown still runs.
        if (!aborted.get()) {
          failJob();
        }
        shutdown();
        return;
      }
    }
    if ( !(stopped.get() || aborted.get()) ) {
      crawler.getConfig().setCrawlState(JobStatus.State.FINISHED);
    }
    shutdown();
  }

  private void shutdownFusionParser(boolean abort) {
    if(fusionParser != null) {
      fusionParser.shutdown(abort);
    }
  }

  public void stop() throws ConnectorException {
    shutdownFusionParser(false);
    if (null == crawler || !running) return;
    // compareAndSet lets only the first stop act, and a stop after an abort does nothing beyond
    // the parser shutdown above.
    if (stopped.compareAndSet(false, true) && !aborted.get()) {
      crawler.getConfig().setCrawlState(JobStatus.State.STOPPED);
      shutdown();
      super.stop();
    }
  }

  public void abort() throws ConnectorException {
    shutdownFusionParser(true);
    if (null == crawler || !running) return;
    // Only the first abort reaches the controller; if the controller throws, the job is failed
    // instead of being ended as ABORTED.
    if (aborted.compareAndSet(false, true)) {
      try {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        crawler.getConfig().setCrawlState(JobStatus.State.ABORTED);
        crawler.getCrawlController().abort();
        Thread.currentThread().setContextClassLoader(cl);
      } catch (CrawlControllerException e) {
        job.getJobStatus().failed(e);
        return;
      }
      job.getJobStatus().end(JobStatus.State.ABORTED);
    }
  }

  private synchronized void shutdown() {
    // synchronized plus the flag make shutdown run once, though start, stop and the error path all
    // call it.
    if (shutdown.compareAndSet(false, true)) {
      shutdownFusionParser(aborted.get());
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
      crawler.getCrawlController().shutdown();
      Map<String, Object> params = crawler.getConfig().getCheckpointParams();
      if (params == null) {
        params = new HashMap<>();
      }
      // start_job_date is added only for runs neither stopped nor aborted, including ones that
      // ended in error; otherwise the checkpoint keeps whatever the crawler returned.
      if (!(stopped.get() || aborted.get())) {
        params.put(START_JOB_DATE, startJobDate);
      }
      job.setCheckpoint(params);
      Thread.currentThread().setContextClassLoader(cl);
      CrawlStatus s = crawler.getCrawlController().getStatus();
      setStatus(s);
      if (s.isError()) {
        failJob();
      } else {
        // Any status that is neither an error nor finished is recorded as STOPPED.
        job.getJobStatus().end(s.isFinished() ? JobStatus.State.FINISHED : JobStatus.State.STOPPED);

        // only index to Solr if finished and indexing an external crawl d/b
        if (s.isFinished() && AndaUtils.hasSolrCrawlDB(ds)) {
          final String c = AndaUtils.getSolrCrawlDBCollectionName(ds);
          try {
            // The loader is set again because it was restored above, and finally restores it even
            // when indexing throws.
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            AndaSolrCrawlDBIndexer.index(this.config, solrClientFactory.getSolrServer(c));
          } catch (Exception e) {
            LOG.error("Failed to index the crawl-database to Solr", e);
          } finally {
            Thread.currentThread().setContextClassLoader(cl);
          }
        }
      }
      running = false;
    }
  }

  private synchronized void failJob() {
    // Only the first controller exception is recorded, and only when the job is not aborted or
    // already in EXCEPTION, so the error checks in start and in shutdown never fail the job twice.
    if (!aborted.get() && !job.getJobStatus().isOneOf(JobStatus.State.EXCEPTION)) {
      job.getJobStatus().failed(crawler.getCrawlController().getExceptions().get(0));
    }
  }

  private void setStatus(CrawlStatus s) {
    // The crawler's item counts are stored under the job's counter names; for example,
    // emittedItems becomes output and discardedItems becomes skipped.
    job.getJobStatus().setCounter("input", s.getCounts().get("fetchedItems"));
    job.getJobStatus().setCounter("new", s.getCounts().get("newItems"));
    job.getJobStatus().setCounter("failed", s.getCounts().get("failedItems"));
    job.getJobStatus().setCounter("output", s.getCounts().get("emittedItems"));
    job.getJobStatus().setCounter("skipped", s.getCounts().get("discardedItems"));
    job.getJobStatus().setCounter("deleted", s.getCounts().get("deletedItems"));
  }
}
