/*
 * Refresh policy for sitemap crawls: every item is refreshed, but only items whose ID exactly
 * matches a configured sitemap URL are inserted as candidates. The URL list is read once from
 * configuration when the policy is built.
 */
package crawler.common.refresh.impl;

import crawler.common.CrawlItem;
import crawler.common.config.CrawlConfig;
import crawler.common.refresh.RefreshPolicy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SitemapRefreshPolicy implements RefreshPolicy {
	private static final Logger logger = LoggerFactory.getLogger(SitemapRefreshPolicy.class);
	private final Set<String> sitemapsSet;

	public SitemapRefreshPolicy(final CrawlConfig.View config) {
		// Reads the sitemapURLs string array under the fetcher's configuration key; the set
		// collapses duplicates and gives constant-time lookups in insertAsCandidate.
		this.sitemapsSet = new HashSet<>(Arrays.asList(config.getFullConfig().getStringArray(config.getFullConfig().getFetcherConfigKey(), "sitemapURLs")));
		logger.debug("Sitemaps list" + this.sitemapsSet);
	}

	@Override
	public boolean shouldRefresh(CrawlItem ci) {
		logger.debug("Should refresh? "+ci.getID());
		return true;
	}

	@Override
	public boolean insertAsCandidate(CrawlItem ci) {
		logger.debug("Insert as candidate? "+ci.getID());
		// Matching is exact string equality, so a URL that differs only by a trailing slash or
		// letter case is not a candidate.
		return sitemapsSet.contains(ci.getID());
	}
}
