package crawler.common;

/**
 * The error of a delete: the number of the emitter whose delete failed.
 */
public class DeleteItemException extends Exception {

  private static final long serialVersionUID = Version.CURRENT.getMajorVersion();

  private final int componentNumber;

  public DeleteItemException(String message, Throwable cause, int componentNumber) {
    super(message, cause);
    this.componentNumber = componentNumber;
  }

  public int getComponentNumber() {
    return componentNumber;
  }
}
