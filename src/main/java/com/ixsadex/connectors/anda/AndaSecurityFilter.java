package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import javax.cache.Cache;

/**
 * Builds security trimming filters for a specific data source type
 */
public interface AndaSecurityFilter {

  String getTypeName();

  default void init() {}

  SecurityFilter buildSecurityFilter(DataSource ds, Subject user, Cache<String, SecurityFilter> cache) throws Exception;

}
