package crawler.common;

/**
 * Thrown when a component fails to initialize.
 */
public class ComponentInitException extends Exception {

  private static final long serialVersionUID = 1L;

  public ComponentInitException(String message) {
    super(message);
  }

  public ComponentInitException(String message, Throwable cause) {
    super(message, cause);
  }
}
