package crawler.crawldb;

/**
 * Thrown when a {@link StoreAccessor} is misused: closed, null arguments, out-of-bounds or mis-typed access.
 */
public class StoreAccessorException extends StoreException {
  private static final long serialVersionUID = 1L;

  public StoreAccessorException(String message) {
    super(message);
  }
}
