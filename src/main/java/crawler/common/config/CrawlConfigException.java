package crawler.common.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thrown when a crawl configuration is invalid. Carries a map of property name to error message, one entry per
 * offending property.
 */
public class CrawlConfigException extends Exception {

  private static final long serialVersionUID = 1L;

  private final Map<String, String> propertyToMessageMap;

  public CrawlConfigException(String property, String message) {
    this(Collections.singletonMap(property, message));
  }

  public CrawlConfigException(String property, String message, Throwable cause) {
    this(Collections.singletonMap(property, message), cause);
  }

  public CrawlConfigException(Map<String, String> propertyToMessageMap) {
    super(toMessage(propertyToMessageMap));
    this.propertyToMessageMap = Collections.unmodifiableMap(new LinkedHashMap<>(propertyToMessageMap));
  }

  public CrawlConfigException(Map<String, String> propertyToMessageMap, Throwable cause) {
    super(toMessage(propertyToMessageMap), cause);
    this.propertyToMessageMap = Collections.unmodifiableMap(new LinkedHashMap<>(propertyToMessageMap));
  }

  /**
   * @return the invalid properties, each mapped to its error message
   */
  public Map<String, String> getPropertyToMessageMap() {
    return propertyToMessageMap;
  }

  private static String toMessage(Map<String, String> propertyToMessageMap) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : propertyToMessageMap.entrySet()) {
      if (sb.length() > 0) {
        sb.append("; ");
      }
      sb.append(e.getKey()).append(": ").append(e.getValue());
    }
    return sb.toString();
  }
}
