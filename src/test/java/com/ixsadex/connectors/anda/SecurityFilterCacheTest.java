package com.ixsadex.connectors.anda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.ConnectorsHost;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.cache.Cache;

import org.junit.jupiter.api.Test;

/**
 * Security filters handed in through ServiceLoader (this test's services file), built by AndaConnector as the
 * host joins it, with their per-data-source cache on the host's Ignite node.
 */
public class SecurityFilterCacheTest {

  /** A filter plug-in that counts what it builds and keeps what it builds in the cache it is given. */
  public static class CountingFilter implements AndaSecurityFilter {
    /**
     * Static, because the filter plug-in is instantiated through ServiceLoader, not by the test.
     */
    static final AtomicInteger BUILDS = new AtomicInteger();

    @Override
    public String getTypeName() {
      return "secfilter-test-type";
    }

    @Override
    public SecurityFilter buildSecurityFilter(DataSource ds, Subject user, Cache<String, SecurityFilter> cache) {
      // Keyed by principal, so a later build for the same user on the same cache reuses the
      // filter.
      SecurityFilter f = cache.get(user.getPrincipal());
      if (f == null) {
        BUILDS.incrementAndGet();
        f = new SecurityFilter("acl:" + user.getPrincipal());
        cache.put(user.getPrincipal(), f);
      }
      return f;
    }
  }

  /** Builds the filter for the user; returns how many filters the plug-in built meanwhile. */
  private static int build(AndaConnector c, DataSource ds, String user) throws Exception {
    int before = CountingFilter.BUILDS.get();
    assertEquals("acl:" + user, c.buildSecurityFilter(ds, new Subject(user)).getFilterQuery());
    // Counts the difference, so builds made earlier do not matter.
    return CountingFilter.BUILDS.get() - before;
  }

  @Test
  public void buildsFiltersOnceAndClearsTheCacheWhenItsSettingsChangeOrOnReset() throws Exception {
    ConnectorsHost host = new ConnectorsHost(new PrintStream(OutputStream.nullOutputStream()));
    AndaConnector c = host.getConnector();
    // A data source with no security-filter type gets no filter.
    assertNull(c.buildSecurityFilter(ConnectorCrawlTest.dataSource("secfilter-none", Map.of()), new Subject("alice")));

    // the id is this JVM's own: test JVMs running at once share the loopback Ignite cluster and its caches
    DataSource ds = ConnectorCrawlTest.dataSource("secfilter-" + ProcessHandle.current().pid(), Map.of());
    ds.setType("secfilter-test-type");
    Map<String, Object> trimming = new HashMap<>(Map.of("cache_expiration_time", 60));
    ds.setProperty("enable_security_trimming", trimming);
    // alice is built, alice is then cached, and bob is built.
    assertEquals(List.of(1, 0, 1), List.of(build(c, ds, "alice"), build(c, ds, "alice"), build(c, ds, "bob")));

    // Changing the cache settings clears the cache, so alice is built again.
    trimming.put("cache_expiration_time", 120);
    assertEquals(List.of(1, 0, 1), List.of(build(c, ds, "alice"), build(c, ds, "alice"), build(c, ds, "bob")));

    trimming.put("security_filter_cache", false);
    // With the cache off, every call builds.
    assertEquals(List.of(1, 1), List.of(build(c, ds, "alice"), build(c, ds, "alice")));

    trimming.put("security_filter_cache", true);
    // A fresh cache after switching it back on.
    assertEquals(List.of(1, 0), List.of(build(c, ds, "alice"), build(c, ds, "alice")));
    // Reset clears the cache too.
    host.run("reset", ds);
    assertEquals(List.of(1, 0), List.of(build(c, ds, "alice"), build(c, ds, "alice")));
  }
}
