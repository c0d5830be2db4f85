/*
 * Supplies the crawler configuration for a connector job, failing with a ConnectorException when
 * it cannot build one.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.job.ConnectorJob;

import crawler.common.config.CrawlConfig;

public interface CrawlConfigProvider {
  CrawlConfig get(ConnectorJob job) throws ConnectorException;
}
