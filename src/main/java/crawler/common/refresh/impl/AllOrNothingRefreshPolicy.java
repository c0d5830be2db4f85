/*
 * Each constant answers shouldRefresh with its fixed flag and ignores the item; insertAsCandidate
 * keeps the interface default of true.
 */
package crawler.common.refresh.impl;

import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;

/**
 * Refreshes every item (ALL) or none (NOTHING).
 */
public enum AllOrNothingRefreshPolicy implements RefreshPolicy {
  ALL(true),
  NOTHING(false);

  private final boolean refresh;

  AllOrNothingRefreshPolicy(boolean refresh) {
    this.refresh = refresh;
  }

  @Override
  public boolean shouldRefresh(CrawlItem ci) {
    return refresh;
  }
}
