package crawler.common.config;

/**
 * Thrown when the {@link crawler.common.config.annotations.Property} or
 * {@link crawler.common.config.annotations.PropertyMap} declarations of a component class cannot be read.
 */
public class PropertyException extends Exception {

  private static final long serialVersionUID = 1L;

  public PropertyException(String message) {
    super(message);
  }

  public PropertyException(String message, Throwable cause) {
    super(message, cause);
  }
}
