package crawler.common.filesystem;

import java.io.IOException;

/**
 * Thrown when a file system operation fails.
 */
public class FSException extends IOException {

  private static final long serialVersionUID = 1L;

  public FSException(String message) {
    super(message);
  }

  public FSException(String message, Throwable cause) {
    super(message, cause);
  }
}
