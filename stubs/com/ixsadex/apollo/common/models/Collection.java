// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.common.models;

import java.util.Date;
import java.util.Map;

/**
 * A collection of the service: its id, when it was made, the search cluster it lives on, how many shards
 * it has (-1: the cluster's default), its Solr parameters, its properties, and its type.
 */
public class Collection {

  public enum CollectionType { CRAWL_DB }

  public final String id;
  public final Date createdAt;
  public final String searchClusterId;
  public final int numShards;
  public final Map<String, Object> solrParams;
  public final Map<String, Object> properties;
  public CollectionType type;

  public Collection(String id, Date createdAt, String searchClusterId, int numShards,
                    Map<String, Object> solrParams, Map<String, Object> properties) {
    this.id = id;
    this.createdAt = createdAt;
    this.searchClusterId = searchClusterId;
    this.numShards = numShards;
    this.solrParams = solrParams;
    this.properties = properties;
  }
}
