package crawler.common.script;

/**
 * Thrown when a script cannot be initialized or one of its functions fails.
 */
public class ScriptRunnerException extends Exception {
  private static final long serialVersionUID = 1L;

  public ScriptRunnerException(String message) {
    super(message);
  }

  public ScriptRunnerException(String message, Throwable cause) {
    super(message, cause);
  }
}
