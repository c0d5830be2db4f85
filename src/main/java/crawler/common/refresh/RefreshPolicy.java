package crawler.common.refresh;

import crawler.common.CrawlItem;

/**
 * Decides which items of the crawldb are crawled again when a new crawl cycle starts.
 */
public interface RefreshPolicy {

  /**
   * @param ci an item of the crawldb from the previous crawl cycle
   * @return true if the item should be refreshed (crawled again)
   */
  boolean shouldRefresh(CrawlItem ci);

  /**
   * Called for an item that {@link #shouldRefresh(CrawlItem)} accepted.
   * @param ci the item to refresh
   * @return true if the item goes into the candidates of the new crawl cycle
   */
  default boolean insertAsCandidate(CrawlItem ci) {
    return true;
  }
}
