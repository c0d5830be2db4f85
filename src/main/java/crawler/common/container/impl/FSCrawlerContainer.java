package crawler.common.container.impl;

import crawler.common.config.CrawlConfig;
import crawler.common.container.CrawlerContainer;
import crawler.common.filesystem.WriteableFS;

/**
 * A {@link CrawlerContainer} backed by a directory of a writeable file system.
 */
public class FSCrawlerContainer implements CrawlerContainer {

  private final WriteableFS fs;
  private final CrawlConfig config;
  private final String directory;

  /**
   * @param fs the file system that holds the container
   * @param config the crawl's config
   * @param directory the container's directory in {@code fs}
   */
  public FSCrawlerContainer(WriteableFS fs, CrawlConfig config, String directory) {
    this.fs = fs;
    this.config = config;
    this.directory = directory;
  }
}
