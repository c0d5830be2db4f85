package crawler.common;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

/**
 * A configurable part of a crawl (crawler, fetcher, crawldb store, crawl-controller, emitter, file system, ...).
 * Components are created through {@link ComponentFactory} with a no-arg constructor, then initialized with
 * their view of the crawl configuration.
 *
 * @param <T> the component type the configuration view is bound to
 */
public interface Component<T extends Component<T>> {

  /**
   * Initializes this component from its configuration.
   *
   * @param config the configuration view bound to this component
   * @throws ComponentInitException if the component cannot be initialized
   */
  void init(CrawlConfig.View<T> config) throws ComponentInitException;

  /**
   * Validates the configuration of this component, without initializing it.
   *
   * @param testConfig the configuration view to validate
   * @throws CrawlConfigException holding the invalid properties and their errors
   */
  void validateConfig(CrawlConfig.View<T> testConfig) throws CrawlConfigException;

  /**
   * Releases the resources of this component.
   */
  void shutdown();
}
