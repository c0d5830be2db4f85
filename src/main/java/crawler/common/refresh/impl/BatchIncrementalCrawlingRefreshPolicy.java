package crawler.common.refresh.impl;

import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;

/**
 * Batch incremental crawling: only the roots of the crawl (the start links, at depth 0 without a parent)
 * are crawled again; fetching them hands in the batch of new and changed items.
 */
public class BatchIncrementalCrawlingRefreshPolicy implements RefreshPolicy {

  @Override
  public boolean shouldRefresh(CrawlItem ci) {
    return null == ci.getParentID() && 0 == ci.getDepth();
  }
}
