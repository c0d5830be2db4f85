package crawler.common.refresh.impl;

import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;

/**
 * Refreshes the items that failed during the last crawl.
 */
public class ErrorsRefreshPolicy implements RefreshPolicy {

  @Override
  public boolean shouldRefresh(CrawlItem ci) {
    return ci.isError();
  }
}
