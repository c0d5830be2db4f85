package crawler.common.splitter;

import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Splits a fetched item (a container, such as an archive or a multi-record file) into embedded items. The fetcher
 * asks {@link #shouldSplit(String, String)} for each item and, when it says yes, attaches the container returned by a
 * {@code split} method to the item's content instead of the raw bytes.
 */
public interface Splitter {

  /**
   * @return the parser that does the splitting
   */
  Object getParser();

  /**
   * @param id the item's ID
   * @param mimeType the item's MIME type, or {@code null} if unknown
   * @return whether the item is to be split
   */
  boolean shouldSplit(String id, String mimeType);

  /**
   * @param idPrefix the container's ID, the prefix of its embedded items' IDs
   * @param mimeType the container's MIME type, or {@code null} if unknown
   * @param isCallable opens the container's content
   * @param config the crawl's config
   * @return the embedded items
   * @throws Exception if the item cannot be split
   */
  EmbeddedContentContainer split(String idPrefix, String mimeType, Callable<InputStream> isCallable,
      CrawlConfig config) throws Exception;

  /**
   * As {@link #split(String, String, Callable, CrawlConfig)}, with fields to add to every embedded item.
   */
  EmbeddedContentContainer split(String idPrefix, String mimeType, Callable<InputStream> isCallable,
      CrawlConfig config, Map<String, Object> additionalProperties) throws Exception;

  /**
   * As {@link #split(String, String, Callable, CrawlConfig, Map)}, with the container's file name, or {@code null}
   * to use its ID.
   */
  EmbeddedContentContainer split(String idPrefix, String fileName, String mimeType, Callable<InputStream> isCallable,
      CrawlConfig config, Map<String, Object> additionalProperties) throws Exception;

  /**
   * Stops splitting.
   *
   * @param abort {@code true} to stop at once, {@code false} to let splits under way finish
   */
  void shutdown(boolean abort);
}
