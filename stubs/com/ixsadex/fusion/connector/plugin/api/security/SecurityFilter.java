// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.fusion.connector.plugin.api.security;

import java.io.Serializable;

/**
 * The filter query that trims search results to what a user may see.
 */
public class SecurityFilter implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String filterQuery;

  public SecurityFilter(String filterQuery) {
    this.filterQuery = filterQuery;
  }

  public String getFilterQuery() {
    return filterQuery;
  }
}
