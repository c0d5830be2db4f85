// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.logging;

import com.ixsadex.connectors.utils.JobContext;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A callable whose work runs with the job context it was made with.
 */
public abstract class ContextAwareCallable<V> implements Callable<V> {

  private final Map<String, String> context;

  protected ContextAwareCallable(Map<String, String> context) {
    this.context = context;
  }

  @Override
  public final V call() throws Exception {
    return JobContext.callWith(context, this::callWithContext);
  }

  public abstract V callWithContext() throws Exception;
}
