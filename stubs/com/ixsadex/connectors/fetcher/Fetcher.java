// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.fetcher;

import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.job.ConnectorJob;

/**
 * Does the work of a job: the service calls init(job), then start(lastCheckpoint), which returns when the
 * job has ended; stop() and abort() end a running job.
 */
public abstract class Fetcher {

  protected ConnectorJob job;
  protected volatile boolean running;

  public void init(ConnectorJob job) throws ConnectorException {
    this.job = job;
  }

  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    running = true;
  }

  public void stop() throws ConnectorException {
    running = false;
  }

  public void abort() throws ConnectorException {
    running = false;
  }
}
