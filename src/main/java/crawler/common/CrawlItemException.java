package crawler.common;

/**
 * The error of a crawl item: the phase in which it occurred and the number of the component (e.g. the emitter)
 * that failed. It is kept with the item in the crawldb, so it must stay serializable.
 */
public class CrawlItemException extends Exception {

  private static final long serialVersionUID = Version.CURRENT.getMajorVersion();

  private final CrawlPhase phase;
  private final int componentNumber;

  public CrawlItemException(String message, Throwable cause, CrawlPhase phase) {
    this(message, cause, phase, 0);
  }

  public CrawlItemException(String message, Throwable cause, CrawlPhase phase, int componentNumber) {
    super(message, cause);
    this.phase = phase;
    this.componentNumber = componentNumber;
  }

  public CrawlItemException(String message, CrawlPhase phase, int componentNumber) {
    super(message);
    this.phase = phase;
    this.componentNumber = componentNumber;
  }

  public CrawlPhase getPhase() {
    return phase;
  }

  public int getComponentNumber() {
    return componentNumber;
  }
}
