package crawler.common.container;

/**
 * A place where a crawl keeps its items. A crawl config holds one ({@code CrawlConfig.setContainer}).
 */
public interface CrawlerContainer {
}
