// Stand-in for the Fusion connectors service (host program), written for this project: it plays the
// service's part for one data source, as design.md says, so that the connector can be started here.
package com.ixsadex.connectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.anda.AndaConnector;
import com.ixsadex.connectors.anda.AndaConnectorListener;
import com.ixsadex.connectors.anda.AndaFetcher;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.datasource.DataSourceEvent;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;

import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Usage: {@code crawl|reset|remove DS.json}. The data folder is the system property
 * {@code com.ixsadex.connectors.data.dir}.
 */
public class ConnectorsHost {

  private final Injector injector = Guice.createInjector();
  private final AndaConnector connector = injector.getInstance(AndaConnector.class);
  private final AndaConnectorListener listener = injector.getInstance(AndaConnectorListener.class);
  private final PrintStream out;

  public ConnectorsHost(PrintStream out) {
    this.out = out;
    connector.init();
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: crawl|reset|remove DS.json");
      System.exit(2);
    }
    DataSource ds = new ObjectMapper().readValue(new File(args[1]), DataSource.class);
    int rc = new ConnectorsHost(System.out).run(args[0], ds);
    System.exit(rc);
  }

  public AndaConnector getConnector() {
    return connector;
  }

  public int run(String command, DataSource ds) throws Exception {
    connector.addDataSource(ds);
    switch (command) {
      case "crawl":
        listener.filteredEvent(new DataSourceEvent(DataSourceEvent.Type.ADD, DataSourceEvent.Status.OK, ds));
        return crawl(ds);
      case "reset":
        connector.reset(ds.getId());
        out.println("reset " + ds.getId());
        return 0;
      case "remove":
        listener.filteredEvent(new DataSourceEvent(DataSourceEvent.Type.REMOVE, DataSourceEvent.Status.OK, ds));
        connector.removeDataSource(ds.getId());
        out.println("removed " + ds.getId());
        return 0;
      default:
        out.println("unknown command: " + command);
        return 2;
    }
  }

  private int crawl(DataSource ds) throws Exception {
    DataSourceType type = connector.getDataSourceTypes().get(ds.getType());
    if (type == null) {
      out.println("unknown data-source type: " + ds.getType());
      return 2;
    }
    List<ValidationError> errors = type.validate(ds);
    if (!errors.isEmpty()) {
      errors.forEach(e -> out.println("validation error: " + e));
      return 1;
    }
    ConnectorJob job = new ConnectorJob(connector, ds, this::print);
    AndaFetcher fetcher = injector.getInstance(AndaFetcher.class);
    fetcher.init(job);
    CountDownLatch done = new CountDownLatch(1);
    Thread stopper = new Thread(() -> {
      try {
        fetcher.stop();
        done.await(60, TimeUnit.SECONDS);
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    Runtime.getRuntime().addShutdownHook(stopper);
    try {
      fetcher.start(connector.getCheckpoint(ds.getId()));
      if (job.getCheckpoint() != null) {
        connector.setCheckpoint(ds.getId(), job.getCheckpoint());
      }
      out.println("job " + job.getJobStatus().getState() + " counters=" + job.getJobStatus().getCounters());
      if (job.getJobStatus().getFailure() != null) {
        out.println("failure: " + job.getJobStatus().getFailure());
      }
    } finally {
      done.countDown();
    }
    try {
      Runtime.getRuntime().removeShutdownHook(stopper);
    } catch (IllegalStateException e) {
      // shutting down: the hook is running
    }
    return job.getJobStatus().getFailure() == null ? 0 : 1;
  }

  private synchronized void print(PipelineDocument doc) {
    if (doc.isDeleteByQuery()) {
      out.println("delete " + doc.getDeleteQuery());
      return;
    }
    out.println("document " + doc.getId());
    for (String name : doc.getFieldNames()) {
      out.println("  " + name + ": " + doc.getFieldValues(name));
    }
    if (doc.getContent() != null) {
      out.println("  content: " + new String(doc.getContent(), java.nio.charset.StandardCharsets.UTF_8));
    }
  }
}
