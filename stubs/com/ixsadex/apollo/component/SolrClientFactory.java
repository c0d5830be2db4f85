// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.Http2SolrClient;

/**
 * Gives a Solr client for a collection of the Solr at the URL of the system property
 * {@value #SOLR_URL_PROPERTY} (default {@value #DEFAULT_SOLR_URL}); one client per collection.
 */
@Singleton
public class SolrClientFactory {

  public static final String SOLR_URL_PROPERTY = "com.ixsadex.solr.url";
  public static final String DEFAULT_SOLR_URL = "http://localhost:8983/solr";

  private final Map<String, SolrClient> clients = new ConcurrentHashMap<>();

  public SolrClient getSolrServer(String collection) {
    return clients.computeIfAbsent(collection, c ->
        new Http2SolrClient.Builder(System.getProperty(SOLR_URL_PROPERTY, DEFAULT_SOLR_URL))
            .withDefaultCollection(c)
            .build());
  }
}
