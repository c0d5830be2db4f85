package crawler.common.refresh.impl;

import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;

import java.util.concurrent.TimeUnit;

/**
 * Refreshes the items whose last fetch is longer ago than a number of seconds.
 */
public class FetchedDateRefreshPolicy implements RefreshPolicy {
  private final long olderThanMS;

  /**
   * @param olderThanSeconds refresh items fetched more than this many seconds ago
   */
  public FetchedDateRefreshPolicy(int olderThanSeconds) {
    this.olderThanMS = TimeUnit.SECONDS.toMillis(olderThanSeconds);
  }

  @Override
  public boolean shouldRefresh(CrawlItem ci) {
    return System.currentTimeMillis() - ci.getFetchedDate() > olderThanMS;
  }
}
