package crawler.control;

import crawler.Crawler;
import crawler.common.Component;
import crawler.common.ComponentInitException;
import crawler.common.CrawlStatus;
import crawler.crawldb.Store;

import java.util.List;

/**
 * Controls a {@link Crawler}: starts, stops, aborts and shuts down its crawl, and reports its status.
 */
public interface CrawlController extends Component<CrawlController> {

  /**
   * The states of a crawl.
   */
  enum Status {
    READY,
    STARTING,
    RUNNING,
    FINISHING,
    FINISHED,
    STOPPING,
    STOPPED,
    ERROR
  }

  /**
   * Sets the crawler to control and the store that holds its crawldb.
   * @param crawler the crawler
   * @param crawlerStore the crawldb store
   * @throws ComponentInitException if there's a configuration error
   */
  void setCrawlerAndStore(Crawler crawler, Store crawlerStore) throws ComponentInitException;

  /**
   * Start crawling, or resume crawling after a {@link #stop()}.
   * @throws CrawlControllerException if the crawl cannot start
   */
  void start() throws CrawlControllerException;

  /**
   * Stop the crawl cleanly so that it can be resumed.
   * @throws CrawlControllerException if the crawl cannot be stopped
   */
  void stop() throws CrawlControllerException;

  /**
   * Abort the crawl in an error state.
   * @throws CrawlControllerException if the crawl cannot be aborted
   */
  void abort() throws CrawlControllerException;

  /**
   * @return the current status of the crawl
   */
  CrawlStatus getStatus();

  /**
   * @return the exceptions that ended the crawl, or null if there are none
   */
  List<CrawlControllerException> getExceptions();
}
