package crawler.common.util;

/**
 * Turns arbitrary metadata keys into field names that a search index accepts.
 */
public class FieldNameUtil {

  private FieldNameUtil() {
  }

  /**
   * Replaces every character that is not a letter, digit or underscore with an underscore,
   * e.g. {@code "posix:permissions"} becomes {@code "posix_permissions"}.
   */
  public static String normalize(String name) {
    return name.trim().replaceAll("[^A-Za-z0-9_]", "_");
  }
}
