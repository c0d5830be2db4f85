// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.common.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a job of a data source left for the next job of that data source: the parameters it set.
 */
public class Checkpoint {

  private final Map<String, Object> params;

  public Checkpoint(Map<String, Object> params) {
    this.params = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
  }

  public Map<String, Object> getParams() {
    return params;
  }

  @Override
  public String toString() {
    return "Checkpoint" + params;
  }
}
