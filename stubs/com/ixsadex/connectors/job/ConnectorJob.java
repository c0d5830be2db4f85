// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.job;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * One job run of a data source: the documents and deletes the fetcher sends go to the sink the service
 * gave; the checkpoint the fetcher sets is kept for the next run.
 */
public class ConnectorJob {

  private final Connector connector;
  private final DataSource dataSource;
  private final Consumer<PipelineDocument> sink;
  private final JobStatus jobStatus;
  private volatile Checkpoint checkpoint;

  public ConnectorJob(Connector connector, DataSource dataSource, Consumer<PipelineDocument> sink) {
    this.connector = connector;
    this.dataSource = dataSource;
    this.sink = sink;
    this.jobStatus = new JobStatus(UUID.randomUUID().toString());
  }

  public Connector getConnector() {
    return connector;
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  public JobStatus getJobStatus() {
    return jobStatus;
  }

  /** Hands a document, or a delete, to the service. */
  public synchronized void process(PipelineDocument doc) {
    sink.accept(doc);
  }

  public void setCheckpoint(Map<String, Object> params) {
    this.checkpoint = new Checkpoint(params);
  }

  /** @return the checkpoint the fetcher set, or null if it set none */
  public Checkpoint getCheckpoint() {
    return checkpoint;
  }
}
