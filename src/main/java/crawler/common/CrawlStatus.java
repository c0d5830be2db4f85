/*
 * Holds a fixed picture of one crawl: its ID, the crawl-controller status, start and end times,
 * and the Counters it was given. The three status checks each compare that status with one
 * CrawlController.Status constant, so a null status makes all of them false. Counter values are
 * not stored here; getCounts and toString read them from the Counters object each time they are
 * called.
 */
package crawler.common;

import crawler.control.CrawlController;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A snapshot of the state of a crawl: the crawl-controller status, its start and end times, and its counters.
 */
public class CrawlStatus {

  private final String id;
  private final CrawlController.Status crawlControllerStatus;
  private final long startTime;
  private final long endTime;
  private final Counters counters;

  public CrawlStatus(String id, CrawlController.Status crawlControllerStatus, long startTime, long endTime,
      Counters counters) {
    this.id = id;
    this.crawlControllerStatus = crawlControllerStatus;
    this.startTime = startTime;
    this.endTime = endTime;
    this.counters = counters;
  }

  public CrawlController.Status getCrawlControllerStatus() {
    return crawlControllerStatus;
  }

  /**
   * Uses == because enum constants are singletons; a status other than FINISHED, STOPPED or ERROR
   * makes all three checks false.
   */
  public boolean isFinished() {
    return CrawlController.Status.FINISHED == crawlControllerStatus;
  }

  public boolean isStopped() {
    return CrawlController.Status.STOPPED == crawlControllerStatus;
  }

  public boolean isError() {
    return CrawlController.Status.ERROR == crawlControllerStatus;
  }

  /**
   * @return the value of each counter, by counter name
   */
  public Map<String, Long> getCounts() {
    // A LinkedHashMap keeps the counter names in the order the Counters were created with, so the
    // printed counts have a stable order.
    Map<String, Long> counts = new LinkedHashMap<>();
    for (String name : counters.getCounterNames()) {
      counts.put(name, counters.get(name));
    }
    return counts;
  }

  @Override
  public String toString() {
    // Builds the counts through getCounts, so the same status object can print different numbers
    // if its Counters are still being updated.
    return "crawler='" + id + "' status=" + crawlControllerStatus + " startTime=" + startTime + " endTime=" + endTime
        + " counts=" + getCounts();
  }
}
