/*
 * Builds per-data-source security trimming filters and clears a data source's crawl state on
 * reset. init finds AndaSecurityFilter implementations through ServiceLoader, keyed by type name,
 * and gets the Ignite instance. buildSecurityFilter picks the implementation for a data source's
 * type and passes it an Ignite cache that is created, reused or rebuilt from the data source's
 * enable_security_trimming settings. One map holds the caches and a second holds the expiration
 * seconds each cache was built with; the two are kept in step so that a settings change is
 * detected and the old cache is destroyed.
 */
package com.ixsadex.connectors.anda;

import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.component.IgniteComponent;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.util.NoopIgniteInterceptor;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.anda.config.AndaCommonProps;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.cache.Cache;
import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;
import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.solr.client.solrj.SolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndaConnector extends Connector {

  private static final transient Logger LOG = LoggerFactory.getLogger(AndaConnector.class);
  /**
   * Name of the one local, interceptor-backed cache shared by every data source with caching
   * turned off; clearCache must never destroy it.
   */
  private static final String NOOP_CACHE_NAME = "NO-OP.anda-security-filter.NO-OP";

  /**
   * Keyed by data source id and created in init, so buildSecurityFilter and clearCache need init
   * to have run first.
   */
  private Map<String, Cache<String, SecurityFilter>> securityFilterCaches;
  /**
   * Expiration seconds recorded when each cache was built, with 0 meaning caching disabled;
   * compared with the current settings to decide whether to rebuild.
   */
  private Map<String, Integer> securityFilterCacheExpirations;
  private Map<String, AndaSecurityFilter> securityFilterServices;
  private Ignite ignite;

  protected final SolrClientFactory solrClientFactory;

  @Inject
  public AndaConnector(SolrClientFactory solrClientFactory) {
    super();
    this.solrClientFactory = solrClientFactory;
    this.securityFilterServices = new HashMap<>();
  }

  @Override
  public void init() {
    super.init();
    ServiceLoader<AndaSecurityFilter> serviceLoader = ServiceLoader.load(AndaSecurityFilter.class, AndaConnector.class.getClassLoader());
    initializeSecurityFilters(serviceLoader);
    securityFilterCaches = new ConcurrentHashMap<>();
    securityFilterCacheExpirations = new ConcurrentHashMap<>();
    ignite = getInjector().getInstance(IgniteComponent.class).get();
  }

  @VisibleForTesting
  void initializeSecurityFilters(ServiceLoader<AndaSecurityFilter> serviceLoader) {
    // If two implementations report the same type name, the later one replaces the earlier in the
    // map, though both are injected and initialised.
    for (AndaSecurityFilter andaSecurityFilter : serviceLoader) {
      LOG.info("Loading AndaSecurityFilter: " + andaSecurityFilter.getTypeName());
      securityFilterServices.put(andaSecurityFilter.getTypeName(), andaSecurityFilter);
      // A security filter can use Guice injection for various requirements
      getInjector().injectMembers(andaSecurityFilter);
      andaSecurityFilter.init();
    }
  }

  public SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) throws Exception {
    LOG.info("Building securityFilter for data source {}, user={}", ds.getId(), subject.getPrincipal());
    AndaSecurityFilter andaSecurityFilter = securityFilterServices.get(ds.getType());
    // A type with no registered implementation gets no filter, and no cache is touched.
    if (andaSecurityFilter == null) {
      LOG.info("No AndaSecurityFilter for " + ds.getType());
      return null;
    }
    // A first call for a data source also counts as changed, and clearCache then finds nothing to
    // remove. For example, with a cache built at 3600 seconds and the setting then edited to 600,
    // the recorded 3600 differs, so the old cache is destroyed and removed and compute below
    // builds a new 600-second one.
    if (dsCacheSettingsHaveChanged(ds)) {
      clearCache(ds.getId());
    }
    // ConcurrentHashMap.compute runs atomically per id, so concurrent callers for the same data
    // source share one cache; a closed cache is replaced as if it were absent.
    Cache<String, SecurityFilter> cache = securityFilterCaches.compute(ds.getId(), (k, v) -> {
      if (v == null || v.isClosed()) {
        if (!useSecurityTrimmingCache(ds)) {
          securityFilterCacheExpirations.put(ds.getId(), 0);
          LOG.info("Caching of security filters disabled for data source {}", ds.getId());
          return getNoopCache();
        } else {
          securityFilterCacheExpirations.put(ds.getId(), getExpirationTime(ds));
          return getCache(ds);
        }
      }
      return v;
    } );
    return andaSecurityFilter.buildSecurityFilter(ds, subject, cache);
  }

  private boolean dsCacheSettingsHaveChanged(DataSource ds) {
    // Changed means one of three cases: nothing is recorded yet; caching is now off while a
    // non-zero expiration was recorded; or caching is on with a recorded expiration different from
    // the current one.
    if (!securityFilterCacheExpirations.containsKey(ds.getId()) ||
        (!useSecurityTrimmingCache(ds) &&
        securityFilterCacheExpirations.get(ds.getId()) != 0) ||
         (useSecurityTrimmingCache(ds) &&
        securityFilterCacheExpirations.get(ds.getId()) != getExpirationTime(ds))) {
      return true;
    }
    return false;
  }

  private boolean useSecurityTrimmingCache(DataSource ds) {
    return this.readProperty(getSecurityTrimmingProperties(ds), "security_filter_cache", true);
  }

  private boolean useDistributedFilterCache(DataSource ds) {
    return this.readProperty(getSecurityTrimmingProperties(ds), "distribute_filter_cache", true);
  }

  /**
   * The stored value is used only if its class fits the default's class. For example, a Long
   * cache_expiration_time against the Integer default, or a string "false" for a Boolean flag,
   * logs a warning and yields the default.
   */
  private <T> T readProperty(Map<String, Object> map, String prop, T defaultValue) {
    if (map.containsKey(prop)) {
      Object o = map.get(prop);
      if (defaultValue.getClass().isAssignableFrom(o.getClass())) {
        return (T) o;
      } else {
        LOG.warn("Expected property {} to be of type {}, but found {}. Returning default value instead.",
            prop, defaultValue.getClass().getName(), o.getClass().getName());
      }
    }
    return defaultValue;
  }

  private Map<String, Object> getSecurityTrimmingProperties(DataSource ds) {
    // Anything other than a map under enable_security_trimming, including no value, becomes an
    // empty map, so every setting takes its default.
    Object o = ds.getProperty("enable_security_trimming");
    if (o instanceof Map) {
      return (Map<String, Object>) o;
    }
    return Collections.emptyMap();
  }

  private Cache<String, SecurityFilter> getCache(DataSource ds) {
    // Without a settings map the data source gets the shared no-op cache, even though
    // useSecurityTrimmingCache defaults to true.
    if (ds.getProperties().containsKey("enable_security_trimming") && ds.getProperty("enable_security_trimming") instanceof Map) {
      final int expirationTime = getExpirationTime(ds);
      final String name = ds.getId() + ".anda-security-filter";
      final CacheConfiguration config = new CacheConfiguration();
      // A distributed cache is a replicated Ignite cache with two backups; otherwise it lives only
      // on this node.
      if (useDistributedFilterCache(ds)) {
        config.setBackups(2);
        config.setCacheMode(CacheMode.REPLICATED);
      } else {
        config.setCacheMode(CacheMode.LOCAL);
      }
      // CreatedExpiryPolicy counts from entry creation, so a cached filter expires after the
      // configured seconds however often it is read.
      config.setExpiryPolicyFactory(CreatedExpiryPolicy.factoryOf(new Duration(TimeUnit.SECONDS, expirationTime)));
      LOG.info("Configured security filter cache for {} with {}s expiration time", ds.getId(), expirationTime);
      config.setName(name);

      return ignite.getOrCreateCache(config);
    } else {
      LOG.warn("Unable to find caching settings. Defaulting to a noop cache.");
      return getNoopCache();
    }
  }

  private int getExpirationTime(DataSource ds) {
    return readProperty(getSecurityTrimmingProperties(ds),
        "cache_expiration_time", Integer.parseInt(AndaCommonProps.CACHE_EXPIRATION_TIME_DEFAULT));
  }

  @Override
  public void reset(String dsID) throws Exception {
    final DataSource ds = getDataSource(dsID);
    final File f = AndaUtils.getCrawlDBPath(ds);
    // The security filter cache is dropped first, so filters built before the reset are not
    // reused.
    clearCache(dsID);
    LOG.info("Removing the crawldb for datasource '{}': [ {} ]", dsID, f.getCanonicalPath());
    super.reset(dsID);
    final Path dir = Paths.get(f.getAbsolutePath());
    if (Files.exists(dir)) {
      // Files.walk lists a directory before its contents. Sorting paths in reverse order puts
      // children ahead of their parents, so each directory is empty by the time it is deleted.
      try (Stream<Path> walk = Files.walk(dir)) {
        walk.map(Path::toFile)
            .sorted((o1, o2) -> -o1.compareTo(o2))
            .forEach(nextFile -> FileUtils.deleteQuietly(nextFile));
      }
      LOG.info("Cleared the anda crawlDB data directory: \"{}\"", dir.toAbsolutePath().toString());
    }
    // do we need to clear the Solr crawldb index, too?
    if (AndaUtils.hasSolrCrawlDB(ds)) {
      final String c = AndaUtils.getSolrCrawlDBCollectionName(ds);
      try {
        LOG.info("Clearing the Solr crawl-database collection: {}", c);
        SolrClient solrClient = solrClientFactory.getSolrServer(c);
        solrClient.deleteByQuery("*:*");
        solrClient.commit();
      } catch (Exception e) {
        LOG.warn("Failed to clear the Solr crawl-database collection", e);
      }
    }
  }

  private void clearCache(String dsID) {
    // Returning null from computeIfPresent removes the entry, so the next buildSecurityFilter call
    // creates a fresh cache.
    securityFilterCaches.computeIfPresent(dsID, (k, v) -> {
      LOG.info("Clearing security filter cache for datasource {}", k);
      v.clear();
      if (v instanceof IgniteCache && !NOOP_CACHE_NAME.equals(v.getName())) { // the no-op cache is shared
        try {
          ((IgniteCache) v).destroy();
        } catch (Exception e) {
          // Destroy failures never propagate; the stack trace is logged only at debug level,
          // otherwise just the message at warn.
          if (LOG.isDebugEnabled()) {
            LOG.debug("Problem while clearing security trimming cache", e);
          } else {
            LOG.warn("Problem while clearing security trimming cache: {}", e.getMessage());
          }
        }
      }
      return null;
    });
  }

  private IgniteCache<String, SecurityFilter> getNoopCache() {
    final CacheConfiguration config = new CacheConfiguration();
    config.setInterceptor(new NoopIgniteInterceptor());
    config.setCacheMode(CacheMode.LOCAL);
    config.setName(NOOP_CACHE_NAME);
    return ignite.getOrCreateCache(config);
  }

  @VisibleForTesting
  protected Map<String, Cache<String, SecurityFilter>> getSecurityFilterCaches() {
    return securityFilterCaches;
  }
}
