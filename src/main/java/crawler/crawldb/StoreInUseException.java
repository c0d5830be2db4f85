package crawler.crawldb;

/**
 * Thrown when a store cannot be opened because another process is writing to it.
 */
public class StoreInUseException extends StoreException {
  private static final long serialVersionUID = 1L;

  public StoreInUseException(String message) {
    super(message);
  }
}
