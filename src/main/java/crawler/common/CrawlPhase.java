package crawler.common;

/**
 * The phase of a crawl in which an item failed.
 */
public enum CrawlPhase {
  FETCH,
  EMIT
}
