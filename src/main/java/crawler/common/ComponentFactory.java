package crawler.common;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager class that assists configuring and initializing (or validating) crawler components.
 */
public class ComponentFactory {
  private static final Logger LOG = LoggerFactory.getLogger(ComponentFactory.class);

  /**
   * Initializes a component object to be used for a crawl.
   *
   * @param <T> the type of component to initialize
   * @param config the configuration to use for initializing the component (cannot be null)
   * @return the initialized component
   * @throws ComponentInitException if any error occurs during initialization
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static <T extends Component<T>> T initComponent(CrawlConfig.View<T> config) throws ComponentInitException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Initializing a component: [ type={} ]...", config.getConfigKey().getComponentClass().getName());
    }

    try {
      T component = (T) ConstructorUtils.invokeConstructor(config.getConfigKey().getComponentClass());
      component.init(config);
      return component;
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
      throw new ComponentInitException("Failed to initialize component object", e);
    }
  }

  /**
   * Initializes and configures a sub-component with the expectation that it may in turn initialize and configure
   * sub-components through the {@link #initSubComponent(CrawlConfig.View, String, Class, Map)} factory method in its init method.
   *
   * @param <T> the type of super component
   * @param requesterConfig the configuration of the parent component requesting the initialization
   * @param className the name of the object to initialize and configure (ex: a <code>"Fetcher"</code> or <code>"Shredder"</code>
   * object)
   * @param superType the super-class type of the object to instantiate and configure (ex: <code>Fetcher</code> or
   * <code>Shredder</code>)
   * @param configProps optional configuration properties to set on the instantiated object.
   * @return the initialized and configured component object
   * @throws ComponentInitException if an error occurs during initialization or configuration, or if the configuration does not
   * pass validation
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static <T extends Component<T>> T initSubComponent(CrawlConfig.View requesterConfig, String className, Class<T> superType, Map<String, Object> configProps)
      throws ComponentInitException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Initializing a sub-component: [ type={} requester={} crawler='{}' ]...", className, requesterConfig.getConfigKey()
          .getComponentClass().getName(), requesterConfig.getID());
    }

    CrawlConfig fullConfig = requesterConfig.getFullConfig();
    CrawlConfig.Key<T> componentConfigKey = fullConfig.newConfigKey(className, superType);
    if (null != configProps) {
      for (Map.Entry<String, Object> ccme : configProps.entrySet()) {
        fullConfig.set(componentConfigKey, ccme.getKey(), ccme.getValue());
      }
    }

    try {
      fullConfig.validateConfig(componentConfigKey);
      T component = (T) ConstructorUtils.invokeConstructor(componentConfigKey.getComponentClass());
      component.init(fullConfig.new View(componentConfigKey));
      return component;
    } catch (CrawlConfigException e) {
      throw new ComponentInitException("Configuration validatation failure - " + e.getMessage(), e);
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
      throw new ComponentInitException("Failed to initialize component object", e);
    }
  }

  /**
   * Initializes and configures a sub-component in a new, standalone configuration, with the expectation that it may in turn
   * initialize and configure sub-components through the {@link #initSubComponent(CrawlConfig.View, String, Class, Map)} factory
   * method in its init method.
   *
   * @param <T> the type of super component
   * @param className the name of the object to initialize and configure (ex: a <code>"Fetcher"</code> or <code>"Shredder"</code>
   * object)
   * @param superType the super-class type of the object to instantiate and configure (ex: <code>Fetcher</code> or
   * <code>Shredder</code>)
   * @param configProps optional configuration properties to set on the instantiated object.
   * @return the initialized and configured component object
   * @throws ComponentInitException if an error occurs during initialization or configuration, or if the configuration does not
   * pass validation
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static <T extends Component<T>> T initSubComponent(String className, Class<T> superType, Map<String, Object> configProps)
      throws ComponentInitException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Initializing a sub-component: [ type={} ]...", className);
    }

    CrawlConfig config = new CrawlConfig(Long.toString(System.nanoTime()));
    CrawlConfig.Key<T> configKey = config.newConfigKey(className, superType);
    if (null != configProps) {
      for (Map.Entry<String, Object> pme : configProps.entrySet()) {
        config.set(configKey, pme.getKey(), pme.getValue());
      }
    }

    try {
      config.validateConfig(configKey);

      // instantiate and initialize component if config passes validation
      T component = (T) ConstructorUtils.invokeConstructor(configKey.getComponentClass());
      component.init(config.new View(configKey));

      return component;
    } catch (CrawlConfigException e) {
      throw new ComponentInitException("Configuration validatation failure", e);
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
      throw new ComponentInitException("Failed to initialize component object", e);
    }
  }

}
