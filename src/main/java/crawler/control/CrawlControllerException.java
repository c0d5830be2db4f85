package crawler.control;

/**
 * Thrown when a {@link CrawlController} cannot carry out a request.
 */
public class CrawlControllerException extends Exception {
  private static final long serialVersionUID = 1L;

  public CrawlControllerException(String message) {
    super(message);
  }

  public CrawlControllerException(String message, Throwable cause) {
    super(message, cause);
  }
}
