// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.logging;

import com.ixsadex.connectors.utils.JobContext;

import java.util.Map;

/**
 * A runnable whose work runs with the job context it was made with.
 */
public abstract class ContextAwareRunnable implements Runnable {

  private final Map<String, String> context;

  protected ContextAwareRunnable(Map<String, String> context) {
    this.context = context;
  }

  @Override
  public final void run() {
    JobContext.runWith(context, this::runWithContext);
  }

  public abstract void runWithContext();
}
