package crawler.common.filesystem;

import crawler.common.ComponentFactory;
import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates and initializes {@link FS} components.
 */
public class FSFactory {

  /** Key, in an FS property-map, of the name of the FS class. */
  private static final String CLASS_KEY = "class";

  private FSFactory() {
  }

  /**
   * Creates the FS that a component's property-map describes: the map holds the FS class under {@code "class"} and
   * the FS's own properties under their names. The FS becomes a sub-component of the requesting component's config.
   *
   * @param config the config of the component that needs the FS
   * @param propertyName the name of the property-map that describes the FS
   * @return the initialized FS (not yet opened)
   * @throws ComponentInitException if the map is missing or the FS cannot be initialized
   */
  public static FS getFS(CrawlConfig.View config, String propertyName) throws ComponentInitException {
    Map<String, Object> fsConfig = config.getMap(propertyName);
    if (null == fsConfig || null == fsConfig.get(CLASS_KEY)) {
      throw new ComponentInitException("No FS class configured in property-map '" + propertyName + "'");
    }
    Map<String, Object> fsProps = new HashMap<>(fsConfig);
    String className = String.valueOf(fsProps.remove(CLASS_KEY));
    return ComponentFactory.initSubComponent(config, className, FS.class, fsProps);
  }

  /**
   * Creates an FS in a standalone config of its own.
   *
   * @param className the FS class
   * @param props the FS's properties, may be {@code null}
   * @return the initialized FS (not yet opened)
   * @throws ComponentInitException if the FS cannot be initialized
   */
  public static FS getFS(String className, Map<String, Object> props) throws ComponentInitException {
    return ComponentFactory.initSubComponent(className, FS.class, props);
  }
}
