package crawler.fetch;

import crawler.common.Component;
import crawler.common.Content;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Interface for a class that accepts a path and returns Content.
 */
public interface Fetcher extends Component<Fetcher> {

  /**
   * prefetch enumerates a repository and calls the given Consumer for each item
   *
   * @param contentConsumer Consumer&lt;Content&gt; to call for each item in a repository
   * @param stopPrefetch boolean that indicates prefetch should abort (e.g. a Stop signal came in)
   * @throws Exception if anything goes wrong
   */
  default void preFetch(Consumer<Content> contentConsumer, AtomicBoolean stopPrefetch)
          throws Exception { /* do nothing */

  }

  /**
   * fetch is called to retrieve content
   *
   * @param path String identifying the item to retrieve
   * @param lastModified last modification time, or 0 if unspecified
   * @param lastSignature signature of the last fetched item; null if unspecified
   * @return Content describing the fetched item
   * @throws Exception if anything goes wrong
   */
  Content fetch(String path, long lastModified, String lastSignature) throws Exception;

  /**
   * default filter returns false; filters may be overridden to universally skip different items.
   * @param path URI to test
   * @return true if path should be skipped, false otherwise
   */
  default boolean filter(String path) { return false; }

}
