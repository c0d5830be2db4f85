// Stand-in for the Fusion connectors service (host program), written for this project: it plays the
// service's part for one data source, as design.md says, so that the connector can be started here.
package com.ixsadex.connectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.connectors.anda.AndaConnector;
import com.ixsadex.connectors.anda.AndaConnectorListener;
import com.ixsadex.connectors.anda.AndaFetcher;
import com.ixsadex.connectors.anda.AndaUtils;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.datasource.DataSourceEvent;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;

/**
 * Usage: {@code crawl|update|reset|remove DS.json}. The data folder is the system property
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
      System.err.println("usage: crawl|update|reset|remove DS.json");
      System.exit(2);
    }
    DataSource ds = new ObjectMapper().readValue(new File(args[1]), DataSource.class);
    int rc = 1;
    try {
      rc = new ConnectorsHost(System.out).run(args[0], ds);
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.exit(rc); // the Ignite node's threads would keep the JVM up
  }

  public AndaConnector getConnector() {
    return connector;
  }

  public int run(String command, DataSource ds) throws Exception {
    connector.addDataSource(ds);
    switch (command) {
      case "crawl":
        return crawl(ds);
      case "update":
        listener.filteredEvent(new DataSourceEvent(DataSourceEvent.Type.UPDATE, DataSourceEvent.Status.OK, ds));
        out.println("updated " + ds.getId());
        return 0;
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
    listener.filteredEvent(new DataSourceEvent(DataSourceEvent.Type.ADD, DataSourceEvent.Status.OK, ds));
    // the service would have the data source's parser configured: register one under its parserId if none is stored
    ItemReadWriteStore<ParserConfig> parserStore = injector.getInstance(Key.get(new TypeLiteral<ItemReadWriteStore<ParserConfig>>() {}));
    if (!Strings.isNullOrEmpty(ds.getParserId()) && !parserStore.getItem(ds.getParserId()).isPresent()) {
      parserStore.putItem(ds.getParserId(), new ParserConfig(ds.getParserId(), null));
    }
    ConnectorJob job = new ConnectorJob(connector, ds, this::print);
    AndaFetcher fetcher = injector.getInstance(AndaFetcher.class);
    fetcher.init(job);
    // Ctrl-C stops the job, SIGTERM (kill) aborts it; signal handlers, not shutdown hooks, so that the JVM (and
    // MapDB's own close at shutdown) keeps running until the job has persisted its crawl database
    sun.misc.SignalHandler previousInt = onSignal("INT", fetcher::stop);
    sun.misc.SignalHandler previousTerm = onSignal("TERM", fetcher::abort);
    try {
      fetcher.start(connector.getCheckpoint(ds.getId()));
      if (job.getCheckpoint() != null) {
        connector.setCheckpoint(ds.getId(), job.getCheckpoint());
      }
      out.println("job " + job.getJobStatus().getState() + " counters=" + job.getJobStatus().getCounters());
      if (job.getJobStatus().getFailure() != null) {
        out.println("failure: " + job.getJobStatus().getFailure());
      }
      if (AndaUtils.hasSolrCrawlDB(ds)) {
        printSolrCrawlDB(AndaUtils.getSolrCrawlDBCollectionName(ds));
      }
    } finally {
      sun.misc.Signal.handle(new sun.misc.Signal("INT"), previousInt);
      sun.misc.Signal.handle(new sun.misc.Signal("TERM"), previousTerm);
    }
    return job.getJobStatus().getFailure() == null ? 0 : 1;
  }

  private interface JobCall {
    void call() throws Exception;
  }

  private static sun.misc.SignalHandler onSignal(String signal, JobCall call) {
    return sun.misc.Signal.handle(new sun.misc.Signal(signal), sig -> {
      try {
        call.call();
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
  }

  /** Prints how many documents the crawl-database collection holds, by crawl-database map. */
  private void printSolrCrawlDB(String collection) throws Exception {
    QueryResponse r = injector.getInstance(SolrClientFactory.class).getSolrServer(collection)
        .query(new SolrQuery("*:*").setRows(0).setFacetMinCount(1).addFacetField("map_s"));
    out.println(collection + ": " + r.getResults().getNumFound() + " documents");
    r.getFacetField("map_s").getValues().forEach(v -> out.println("  " + v.getName() + ": " + v.getCount()));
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
      out.println("  content: " + new String(doc.getContent(), StandardCharsets.UTF_8));
    }
  }
}
