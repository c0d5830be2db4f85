// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.MDC;

/**
 * The context of a job (collection, connector type, data source, job run) that work done for the job runs
 * with: set in the logging MDC while the work runs.
 */
public final class JobContext {

  public static final String COLLECTION = "collection";
  public static final String CONNECTOR_TYPE = "connectorType";
  public static final String DATASOURCE_ID = "datasourceId";
  public static final String JOB_RUN_ID = "jobRunId";

  private JobContext() {
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Runs the work with the given context set, and puts back the context that was set before. */
  public static <V> V callWith(Map<String, String> context, Callable<V> work) throws Exception {
    Runnable restore = set(context);
    try {
      return work.call();
    } finally {
      restore.run();
    }
  }

  /** Runs the work with the given context set, and puts back the context that was set before. */
  public static void runWith(Map<String, String> context, Runnable work) {
    Runnable restore = set(context);
    try {
      work.run();
    } finally {
      restore.run();
    }
  }

  /** Sets the context on the running thread; the returned runnable puts back the previous one. */
  private static Runnable set(Map<String, String> context) {
    Map<String, String> previousMDC = MDC.getCopyOfContextMap();
    context.forEach(MDC::put);
    return () -> {
      if (previousMDC == null) {
        MDC.clear();
      } else {
        MDC.setContextMap(previousMDC);
      }
    };
  }

  public static class Builder {

    private final Map<String, String> context = new LinkedHashMap<>();

    public Builder withCollection(String collection) {
      return with(COLLECTION, collection);
    }

    public Builder withConnectorType(String connectorType) {
      return with(CONNECTOR_TYPE, connectorType);
    }

    public Builder withDatasourceId(String datasourceId) {
      return with(DATASOURCE_ID, datasourceId);
    }

    public Builder withJobRunId(String jobRunId) {
      return with(JOB_RUN_ID, jobRunId);
    }

    private Builder with(String key, String value) {
      if (value != null) {
        context.put(key, value);
      }
      return this;
    }

    public Map<String, String> build() {
      return new LinkedHashMap<>(context);
    }
  }
}
