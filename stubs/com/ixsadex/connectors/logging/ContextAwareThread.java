// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.logging;

import com.ixsadex.connectors.utils.JobContext;

import java.util.Map;

/**
 * A thread whose work runs with the job context it was made with.
 */
public abstract class ContextAwareThread extends Thread {

  private final Map<String, String> context;

  protected ContextAwareThread(Map<String, String> context) {
    this.context = context;
  }

  @Override
  public final void run() {
    JobContext.runWith(context, this::runWithContext);
  }

  public abstract void runWithContext();
}
