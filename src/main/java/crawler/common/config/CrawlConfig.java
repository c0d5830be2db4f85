package crawler.common.config;

import com.google.inject.Injector;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.models.JobStatus;

import crawler.Crawler;
import crawler.common.Component;
import crawler.common.ComponentFactory;
import crawler.common.ComponentInitException;
import crawler.common.CrawlStatus;
import crawler.common.LinkChecker;
import crawler.common.LinkRewriter;
import crawler.common.config.annotations.CoverageIgnore;
import crawler.common.config.annotations.Property;
import crawler.common.config.annotations.PropertyMap;
import crawler.common.container.CrawlerContainer;
import crawler.common.filesystem.FS;
import crawler.common.refresh.RefreshPolicy;
import crawler.common.splitter.Splitter;
import crawler.common.util.Utils;
import crawler.control.CrawlController;
import crawler.crawldb.Store;
import crawler.emit.Emitter;
import crawler.fetch.Fetcher;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-component property maps keyed by Key, plus the crawl's shared collaborators. Property
 * maps are read under the read lock and changed under the write lock of rrwl. Both are reentrant,
 * and a thread holding the write lock may also take the read lock. That is why validation and key
 * creation, which hold the write lock, can still call get() and set().
 */
public class CrawlConfig {

  /**
   * A Matcher is stateful and not safe to share between threads, so each thread keeps its own and
   * re-targets it with reset(). The pattern captures the text between "${" and the first "}", e.g.
   * "${dir}/x" gives group "dir".
   */
  private static final ThreadLocal<Matcher>
      PROPERTY_SUBSTITUTION_MATCHER =
      new ThreadLocal<Matcher>() {
        @Override
        public Matcher initialValue() {
          return Pattern.compile("\\$\\{([^\\}]*)\\}").matcher("");
        }
      };
  private static final Logger LOG = LoggerFactory.getLogger(CrawlConfig.class);

  private Injector injector;

  private String id;
  /**
   * Changed only under the monitor and the write lock in initConfigKey. It is volatile so unlocked
   * reads see the latest count.
   */
  private volatile int configKeyCounter;
  private ConcurrentMap<Key<? extends Component>, ConcurrentMap<String, Object>> propertiesMap;
  /**
   * Fair mode, so a waiting writer is not starved by a steady stream of readers.
   */
  private ReentrantReadWriteLock rrwl;
  private volatile Key<Crawler> globalConfigKey;
  private volatile Key<Store> crawlDBStoreConfigKey;
  private volatile Key<CrawlController> crawlControllerConfigKey;
  private volatile Key<Fetcher> fetcherConfigKey;
  private volatile List<Key<Emitter>> emitterConfigKeys;

  private CrawlerContainer container;
  private RefreshPolicy refreshPolicy;
  private LinkChecker linkChecker;
  private LinkRewriter linkRewriter;
  private Splitter splitter;

  private CrawlController controller;

  /**
   * Read when config keys are created. It must be true before an FS key is created for that FS to
   * get schema defaults.
   */
  private Boolean onFetcherComponent = false;

  private ObjectType schema;

  private Checkpoint checkpoint;

  private Map<String, Object> checkpointParams;

  private JobStatus.State crawlState;

  private String collectionId;
  private String parserId;
  private String pipelineId;
  private String connectorType;

  /**
   * Constructor with id and schema definition for a CrawlConfig object
   *
   * @param id               String to identify the object
   * @param schemaProperties Schema definition for the config
   */
  public CrawlConfig(String id, ObjectType schemaProperties) {
    this.id = id;
    configKeyCounter = 0;
    propertiesMap = new ConcurrentHashMap<>();
    rrwl = new ReentrantReadWriteLock(true);
    schema = schemaProperties;
    // Must stay the first key created so that the global key gets number 0.
    globalConfigKey = newConfigKey(Crawler.class.getName(), Crawler.class);
  }

  /**
   * Constructor with id for a CrawlConfig object
   *
   * @param id String to identify the object
   */
  public CrawlConfig(String id) {
    this(id, null);
  }

  public void setInjector(Injector injector) {
    this.injector = injector;
  }

  public Injector getInjector() {
    return injector;
  }

  /**
   * Get the crawl checkpoint
   *
   * @return Checkpoint object for this crawl
   */
  public Checkpoint getCheckpoint() {
    return checkpoint;
  }

  /**
   * Set a checkpoint for this crawl.
   *
   * @param checkpoint Checkpoint checkpoint to be set on this crawl
   */
  public void setCheckpoint(Checkpoint checkpoint) {
    this.checkpoint = checkpoint;
  }

  /**
   * Get the checkpoint parameters.
   *
   * @return Map<String, Object> metadata for this checkpoint
   */
  public Map<String, Object> getCheckpointParams() {
    return checkpointParams;
  }

  /**
   * Set the checkpoint parameters.
   *
   * @param checkpointParams Map<String, Object> metadata for this checkpoint
   */
  public void setCheckpointParams(Map<String, Object> checkpointParams) {
    this.checkpointParams = checkpointParams;
  }

  public JobStatus.State getCrawlState() {
    return crawlState;
  }

  public void setCrawlState(JobStatus.State crawlState) {
    this.crawlState = crawlState;
  }

  /**
   * Returns the identifier of this CrawlConfig object
   *
   * @return String id of this object
   */
  public String getID() {
    return id;
  }

  public Key<Crawler> getGlobalConfigKey() {
    return globalConfigKey;
  }

  public CrawlerContainer getContainer() {
    return this.container;
  }

  public boolean hasRefreshPolicy() {
    return null != refreshPolicy;
  }

  public RefreshPolicy getRefreshPolicy() {
    return refreshPolicy;
  }

  public boolean hasLinkChecker() {
    return null != linkChecker;
  }

  public LinkChecker getLinkChecker() {
    return linkChecker;
  }

  public boolean hasLinkRewriter() {
    return null != linkRewriter;
  }

  public LinkRewriter getLinkRewriter() {
    return linkRewriter;
  }

  public boolean hasSplitter() {
    return null != splitter;
  }

  public Splitter getSplitter() {
    return splitter;
  }

  public void setContainer(CrawlerContainer container) {
    this.container = container;
  }

  public void setRefreshPolicy(RefreshPolicy refreshPolicy) {
    this.refreshPolicy = refreshPolicy;
  }

  public void setLinkChecker(LinkChecker linkChecker) {
    this.linkChecker = linkChecker;
  }

  public void setLinkRewriter(LinkRewriter linkRewriter) {
    this.linkRewriter = linkRewriter;
  }

  public void setSplitter(Splitter splitter) {
    this.splitter = splitter;
  }

  /**
   * Sets ObjectType schema metadata for the config
   *
   * @param schema Schema metadata to be set
   */
  public void setSchema(ObjectType schema) {
    this.schema = schema;
  }

  /**
   * Specify if this config object corresponds to fetcher component
   *
   * @param onFetcherComponent boolean indicating whether this config corresponds to a Fetcher
   */
  public void onFetcherComponent(Boolean onFetcherComponent) {
    this.onFetcherComponent = onFetcherComponent;
  }

  /**
   * Build and return Crawler object using this CrawlConfig config value
   *
   * @return Crawler object
   * @throws ComponentInitException if crawl initialization fail
   */
  public Crawler buildCrawler()
      throws ComponentInitException {
    // The crawler is built from a snapshot. Properties set on this config afterwards do not reach
    // the built crawler.
    CrawlConfig config;
    try {
      config = deepCopy();
    } catch (CrawlConfigException e) {
      throw new ComponentInitException("Failed to copy the config", e);
    }
    // The inner View is created on the copy, so the crawler reads the copy's properties and the
    // shared collaborators set before this call.
    return ComponentFactory.initComponent(config.new View<>(config.getGlobalConfigKey()));
  }

  public void setController(CrawlController controller) {
    this.controller = controller;
  }

  public CrawlStatus getCrawlStatus() {
    // Requires setController to have been called first. With no controller this throws
    // NullPointerException.
    return controller.getStatus();
  }

  /**
   * Create a Key using component class name and component class type
   *
   * @param componentClassName String class name for the component
   * @param componentType      Class<T> type of the component
   * @param <T>                extends Component type of the component
   * @return Key<T> for this component
   */
  public synchronized <T extends Component> Key<T> newConfigKey(String componentClassName,
      Class<T> componentType) {
    return initConfigKey(componentClassName, componentType);
  }

  /**
   * Create and return list of keys for an array of components
   *
   * @param componentClassNames Array of String type containing class names of components
   * @param componentType       Class<T> type of the component
   * @param <T>                 extends Component type of the component
   * @return List<Key<T>> object containing config keys for each of the components
   */
  public synchronized <T extends Component> List<Key<T>> newConfigKeys(String[] componentClassNames,
      Class<T> componentType) {
    return initConfigKeys(componentClassNames, componentType);
  }

  public synchronized Key<Store> setCrawlDBStore(String className)
      throws CrawlConfigException {
    return crawlDBStoreConfigKey = newConfigKey(className, Store.class);
  }

  public synchronized Key<CrawlController> setCrawlController(String className)
      throws CrawlConfigException {
    return crawlControllerConfigKey = newConfigKey(className, CrawlController.class);
  }

  public synchronized Key<Fetcher> setFetcher(String className)
      throws CrawlConfigException {
    fetcherConfigKey = newConfigKey(className, Fetcher.class);
    // Names the global integer property that View.getThreadCount reads for this key. Calling
    // setFetcher again registers a new key, and the earlier key and its properties stay in
    // propertiesMap.
    fetcherConfigKey.setThreadCountKey("fetchThreads");
    return fetcherConfigKey;
  }

  public synchronized List<Key<Emitter>> setEmitters(String... classNames)
      throws CrawlConfigException {
    // Every emitter key reads the same global "emitThreads" count.
    emitterConfigKeys = newConfigKeys(classNames, Emitter.class);
    for (Key emitterConfigKey : emitterConfigKeys) {
      emitterConfigKey.setThreadCountKey("emitThreads");
    }
    return emitterConfigKeys;
  }

  public synchronized Key<Store> getCrawlDBStoreConfigKey() {
    return crawlDBStoreConfigKey;
  }

  public synchronized Key<CrawlController> getCrawlControllerConfigKey() {
    return crawlControllerConfigKey;
  }

  public synchronized Key<Fetcher> getFetcherConfigKey() {
    return fetcherConfigKey;
  }

  public synchronized List<Key<Emitter>> getEmitterConfigKeys() {
    return emitterConfigKeys;
  }

  /**
   * Check if a property for the component exists
   *
   * @param configKey    Config key for the component
   * @param propertyName String property name to be checked
   * @return boolean true indicating the property exists false otherwise
   */
  public boolean hasProperty(Key configKey, String propertyName) {
    boolean foundProperty = false;
    // Both lookups happen under one read lock, so a concurrent set cannot add the map between
    // them.
    rrwl.readLock().lock();
    try {
      foundProperty = propertiesMap.containsKey(configKey) && propertiesMap.get(configKey)
          .containsKey(propertyName);
    } finally {
      rrwl.readLock().unlock();
    }
    return foundProperty;
  }

  /**
   * Sets property type as boolean
   *
   * @param configKey     Key for the component
   * @param propertyName  String key of the boolean property
   * @param propertyValue boolean value to be set for the property
   */
  public void setBoolean(Key<? extends Component> configKey, String propertyName,
      Boolean propertyValue) {
    set(configKey, propertyName, propertyValue);
  }

  /**
   * Sets global property type as boolean
   *
   * @param propertyName  String key of the boolean property
   * @param propertyValue boolean value to be set for the property
   */
  public void setGlobalBoolean(String propertyName, Boolean propertyValue) {
    set(getGlobalConfigKey(), propertyName, propertyValue);
  }

  /**
   * Sets property type as float
   *
   * @param configKey     Key for the component
   * @param propertyName  String key of the float property
   * @param propertyValue float value to be set for the property
   */
  public void setFloat(Key<? extends Component> configKey, String propertyName, Float propertyValue) {
    set(configKey, propertyName, propertyValue);
  }

  /**
   * Sets global property type as float
   *
   * @param propertyName  String key of the float property
   * @param propertyValue float value to be set for the property
   */
  public void setGlobalFloat(String propertyName, Float propertyValue) {
    set(getGlobalConfigKey(), propertyName, propertyValue);
  }

  /**
   * Sets property type as integer
   *
   * @param configKey     Key for the component
   * @param propertyName  String key of the integer property
   * @param propertyValue integer value to be set for the property
   */
  public void setInteger(Key<? extends Component> configKey, String propertyName, Integer propertyValue) {
    set(configKey, propertyName, propertyValue);
  }

  /**
   * Sets global property type as integer
   *
   * @param propertyName  String key of the integer property
   * @param propertyValue integer value to be set for the property
   */
  public void setGlobalInteger(String propertyName, Integer propertyValue) {
    set(getGlobalConfigKey(), propertyName, propertyValue);
  }

  /**
   * Sets property type as long
   *
   * @param configKey     Key for the component
   * @param propertyName  String key of the long property
   * @param propertyValue long value to be set for the property
   */
  public void setLong(Key<? extends Component> configKey, String propertyName, Long propertyValue) {
    set(configKey, propertyName, propertyValue);
  }

  /**
   * Sets global property type as long
   *
   * @param propertyName  String key of the long property
   * @param propertyValue long value to be set for the property
   */
  public void setGlobalLong(String propertyName, Long propertyValue) {
    set(getGlobalConfigKey(), propertyName, propertyValue);
  }

  /**
   * Sets property type as string
   *
   * @param configKey     Key for the component
   * @param propertyName  String key of the string property
   * @param propertyValue String value to be set for the property
   */
  public void setString(Key<? extends Component> configKey, String propertyName, String propertyValue) {
    set(configKey, propertyName, propertyValue);
  }

  /**
   * Sets global property type as string
   *
   * @param propertyName  String key of the string property
   * @param propertyValue String value to be set for the property
   */
  public void setGlobalString(String propertyName, String propertyValue) {
    set(getGlobalConfigKey(), propertyName, propertyValue);
  }

  /**
   * Sets property type as string array
   *
   * @param configKey     Key for the component
   * @param propertyName  String key of the string array property
   * @param propertyValue string array object to be set for the property
   */
  public void setStringArray(Key<? extends Component> configKey, String propertyName, String... propertyValue) {
    set(configKey, propertyName, propertyValue);
  }

  /**
   * Sets global property type as string array
   *
   * @param propertyName  String key of the string array property
   * @param propertyValue string array object to be set for the property
   */
  public void setGlobalStringArray(String propertyName, String... propertyValue) {
    set(getGlobalConfigKey(), propertyName, propertyValue);
  }

  /**
   * Sets property type as map
   *
   * @param configKey     Key for the component
   * @param propertyName  String key of the map property
   * @param propertyValue map value to be set for the property
   */
  public void setMap(Key<? extends Component> configKey, String propertyName, Map<String, Object> propertyValue) {
    set(configKey, propertyName, propertyValue);
  }

  /**
   * Sets global property type as map
   *
   * @param propertyName  String key of the map property
   * @param propertyValue map value to be set for the property
   */
  public void setGlobalMap(String propertyName, Map<String, Object> propertyValue) {
    set(getGlobalConfigKey(), propertyName, propertyValue);
  }

  /**
   * Get property value for a given key and property name
   *
   * @param configKey     Key for the component
   * @param propertyName  String property name
   * @param defaultValue  Object default value for the property
   * @return Object property value
   */
  public Object get(Key configKey, String propertyName, Object defaultValue) {
    // Object.class accepts any stored type, and a stored List comes back as Object[].
    return get(configKey, propertyName, Object.class, defaultValue, true);
  }

  /**
   * Get property value for a given key and property name
   *
   * @param configKey     Key for the component
   * @param propertyName  String property name
   * @return Object property value
   */
  public Object get(Key configKey, String propertyName) {
    return get(configKey, propertyName, null);
  }

  /**
   * Get global property value for given global config key and property name
   *
   * @param propertyName String property name
   * @param defaultValue Object default value for a property
   * @return Object property value
   */
  public Object getGlobal(String propertyName, Object defaultValue) {
    return get(getGlobalConfigKey(), propertyName, defaultValue);
  }

  /**
   * Get global property value for given global config key and property name
   *
   * @param propertyName String property name
   * @return Object property value
   */
  public Object getGlobal(String propertyName) {
    return get(getGlobalConfigKey(), propertyName, null);
  }

  /**
   * Get boolean property value for a given key and property name
   *
   * @param configKey     Key for the component
   * @param propertyName  String property name
   * @param defaultValue  Boolean default value for the property
   * @return boolean property value
   */
  public boolean getBoolean(Key configKey, String propertyName, Boolean defaultValue) {
    // The primitive getters unbox the result. When the property is absent or "__EMPTY__" and the
    // default is null, as in the no-default overloads, this throws NullPointerException rather
    // than returning false or 0.
    return get(configKey, propertyName, Boolean.class, defaultValue, true).booleanValue();
  }

  /**
   * Get boolean property value for a given key and property name
   *
   * @param configKey     Key for the component
   * @param propertyName  String property name
   * @return boolean property value
   */
  public boolean getBoolean(Key configKey, String propertyName) {
    return getBoolean(configKey, propertyName, null);
  }

  /**
   * Get global boolean property value for given global config key and property name
   *
   * @param propertyName String property name
   * @param defaultValue Boolean default value for a property
   * @return boolean property value
   */
  public boolean getGlobalBoolean(String propertyName, Boolean defaultValue) {
    return getBoolean(getGlobalConfigKey(), propertyName, defaultValue);
  }

  /**
   * Get global boolean property value for given global config key and property name
   *
   * @param propertyName String property name
   * @return boolean property value
   */
  public boolean getGlobalBoolean(String propertyName) {
    return getBoolean(getGlobalConfigKey(), propertyName, null);
  }

  /**
   * Get float property value for a given key and property name
   *
   * @param configKey     Key for the component
   * @param propertyName  String property name
   * @param defaultValue  float default value for the property
   * @return float property value
   */
  public float getFloat(Key configKey, String propertyName, Float defaultValue) {
    return get(configKey, propertyName, Float.class, defaultValue, true).floatValue();
  }

  /**
   * Get float property value for a given key and property name
   *
   * @param configKey     Key for the component
   * @param propertyName  String property name
   * @return float property value
   */
  public float getFloat(Key configKey, String propertyName) {
    return getFloat(configKey, propertyName, null);
  }

  /**
   * Get global float property value for given global config key and property name
   *
   * @param propertyName String property name
   * @param defaultValue float default value for a property
   * @return float property value
   */
  public float getGlobalFloat(String propertyName, Float defaultValue) {
    return getFloat(getGlobalConfigKey(), propertyName, defaultValue);
  }

  /**
   * Get global float property value for given global config key and property name
   *
   * @param propertyName String property name
   * @return float property value
   */
  public float getGlobalFloat(String propertyName) {
    return getFloat(getGlobalConfigKey(), propertyName, null);
  }

  /**
   * Get int property value for a given key and property name
   *
   * @param configKey     Key for the component
   * @param propertyName  String property name
   * @param defaultValue  int default value for the property
   * @return int property value
   */
  public int getInteger(Key configKey, String propertyName, Integer defaultValue) {
    return get(configKey, propertyName, Integer.class, defaultValue, true).intValue();
  }

  /**
   * Get int property value for a given key and property name
   *
   * @param configKey     Key for the component
   * @param propertyName  String property name
   * @return int property value
   */
  public int getInteger(Key configKey, String propertyName) {
    return getInteger(configKey, propertyName, null);
  }

  /**
   * Get global int property value for given global config key and property name
   *
   * @param propertyName String property name
   * @param defaultValue int default value for a property
   * @return int property value
   */
  public int getGlobalInteger(String propertyName, Integer defaultValue) {
    return getInteger(getGlobalConfigKey(), propertyName, defaultValue);
  }

  /**
   * Get global int property value for given global config key and property name
   *
   * @param propertyName String property name
   * @return int property value
   */
  public int getGlobalInteger(String propertyName) {
    return getInteger(getGlobalConfigKey(), propertyName, null);
  }

  /**
   * Get long property value for a given key and property name
   *
   * @param configKey     Key for the component
   * @param propertyName  String property name
   * @param defaultValue  long default value for the property
   * @return long property value
   */
  public long getLong(Key configKey, String propertyName, Long defaultValue) {
    return get(configKey, propertyName, Long.class, defaultValue, true).longValue();
  }

  /**
   * Get long property value for a given key and property name
   *
   * @param configKey     Key for the component
   * @param propertyName  String property name
   * @return long property value
   */
  public long getLong(Key configKey, String propertyName) {
    return getLong(configKey, propertyName, null);
  }

  /**
   * Get global long property value for given global config key and property name
   *
   * @param propertyName String property name
   * @param defaultValue long default value for a property
   * @return long property value
   */
  public long getGlobalLong(String propertyName, Long defaultValue) {
    return getLong(getGlobalConfigKey(), propertyName, defaultValue);
  }

  /**
   * Get global long property value for given global config key and property name
   *
   * @param propertyName String property name
   * @return long property value
   */
  public long getGlobalLong(String propertyName) {
    return getLong(getGlobalConfigKey(), propertyName, null);
  }

  /**
   * Get string property value for a given key and property name
   *
   * @param configKey     Key for the component
   * @param propertyName  String property name
   * @param defaultValue  string default value for the property
   * @return string property value
   */
  public String getString(Key configKey, String propertyName, String defaultValue) {
    return get(configKey, propertyName, String.class, defaultValue, true);
  }

  /**
   * Get string property value for a given key and property name
   *
   * @param configKey     Key for the component
   * @param propertyName  String property name
   * @return string property value
   */
  public String getString(Key configKey, String propertyName) {
    return getString(configKey, propertyName, null);
  }

  /**
   * Get global string property value for given global config key and property name
   *
   * @param propertyName String property name
   * @param defaultValue string default value for a property
   * @return string property value
   */
  public String getGlobalString(String propertyName, String defaultValue) {
    return getString(getGlobalConfigKey(), propertyName, defaultValue);
  }

  /**
   * Get global string property value for given global config key and property name
   *
   * @param propertyName String property name
   * @return string property value
   */
  public String getGlobalString(String propertyName) {
    return getString(getGlobalConfigKey(), propertyName, null);
  }

  /**
   * Get string array property value for a given key and property name
   *
   * @param configKey     Key for the component
   * @param propertyName  String property name
   * @param defaultValue  string array default value for the property
   * @return string array property value
   */
  public String[] getStringArray(Key configKey, String propertyName, String... defaultValue) {
    // Asked for with a null default so that "absent" can be told apart and the caller's default
    // returned unchanged.
    String[] canonical = get(configKey, propertyName, String[].class, null, true);
    if (null == canonical) {
      return defaultValue;
    }
    // The returned array is a copy, so changing its slots does not change the stored value. The
    // elements themselves are shared.
    String[] copy = new String[canonical.length];
    System.arraycopy(canonical, 0, copy, 0, canonical.length);
    return copy;
  }

  /**
   * Get string array property value for a given key and property name
   *
   * @param configKey     Key for the component
   * @param propertyName  String property name
   * @return string array property value
   */
  public String[] getStringArray(Key configKey, String propertyName) {
    return getStringArray(configKey, propertyName, (String[]) null);
  }

  /**
   * Get global string array property value for given global config key and property name
   *
   * @param propertyName String property name
   * @param defaultValue string array default value for a property
   * @return string array property value
   */
  public String[] getGlobalStringArray(String propertyName, String... defaultValue) {
    return getStringArray(getGlobalConfigKey(), propertyName, defaultValue);
  }

  /**
   * Get global string array property value for given global config key and property name
   *
   * @param propertyName String property name
   * @return string array property value
   */
  public String[] getGlobalStringArray(String propertyName) {
    return getStringArray(getGlobalConfigKey(), propertyName, (String[]) null);
  }

  /**
   * Get map property value for a given key and property name
   *
   * @param configKey     Key for the component
   * @param propertyName  String property name
   * @param defaultValue  map default value for the property
   * @return Map<String, Object> property value
   */
  public Map<String, Object> getMap(Key configKey, String propertyName, Map<String, Object> defaultValue) {

    // Any stored Map is accepted here. Its keys are checked below.
    Map<?, ?> canonical = get(configKey, propertyName, Map.class, null, true);
    if (null == canonical) {
      return defaultValue;
    }
    // A fresh HashMap whose entries are shared with the stored map. Adding or removing entries
    // does not affect the config.
    Map<String, Object> copy = new HashMap<>();
    for (Map.Entry me : canonical.entrySet()) {
      // A non-String key makes the whole read fail instead of being skipped.
      if (me.getKey() instanceof String) {
        copy.put((String) me.getKey(), me.getValue());
      } else {
        throw new IllegalStateException(
            "Invalid type encountered inside string-map property, keys "
                + "must be of type String");
      }
    }
    return copy;
  }

  /**
   * Get map property value for a given key and property name
   *
   * @param configKey     Key for the component
   * @param propertyName  String property name
   * @return Map<String, Object> property value
   */
  public Map<String, Object> getMap(Key configKey, String propertyName) {
    return getMap(configKey, propertyName, null);
  }

  /**
   * Get global map property value for given global config key and property name
   *
   * @param propertyName String property name
   * @param defaultValue map default value for a property
   * @return Map<String, Object> property value
   */
  public Map<String, Object> getGlobalMap(String propertyName, Map<String, Object> defaultValue) {
    return getMap(getGlobalConfigKey(), propertyName, defaultValue);
  }

  /**
   * Get global map property value for given global config key and property name
   *
   * @param propertyName String property name
   * @return Map<String, Object> property value
   */
  public Map<String, Object> getGlobalMap(String propertyName) {
    return getMap(getGlobalConfigKey(), propertyName, null);
  }

  /**
   * Set property for a given key, property name and property value
   *
   * @param configKey     Key for the component
   * @param propertyName  String property key
   * @param propertyValue Object property value
   */
  public void set(Key<? extends Component> configKey, String propertyName, Object propertyValue) {
    // Null values are rejected. To store an empty value, use the "__EMPTY__" string, which the
    // typed getters read as absent.
    if ((null == configKey) || (null == propertyName) || (null == propertyValue)) {
      throw new IllegalArgumentException("setProperty() parameters cannot be null");
    }
    rrwl.writeLock().lock();
    try {
      // The check and insert run under the write lock, so two setters on a new key cannot each
      // create an inner map and lose one of the writes.
      if (!propertiesMap.containsKey(configKey)) {
        propertiesMap.put(configKey, new ConcurrentHashMap<>());
      }
      propertiesMap.get(configKey).put(propertyName, propertyValue);
    } finally {
      rrwl.writeLock().unlock();
    }
  }

  /**
   * Central typed read, done under the read lock. A missing key or property, or a stored
   * "__EMPTY__" when nullForEmpty is true, yields defaultValue. Because set() never stores null, a
   * non-null stored value is always converted or rejected, never silently skipped.
   */
  private <T> T get(
      Key configKey, String propertyName,
      Class<T> valueClazz, T defaultValue,
      boolean nullForEmpty) {
    if ((null == configKey) || (null == propertyName)) {
      throw new IllegalArgumentException("getProperty() parameters cannot be null");
    }
    Object o = null;
    T propertyValue = null;
    rrwl.readLock().lock();
    try {
      // hasProperty takes the read lock again. That is allowed because the lock is reentrant, and
      // the check and the lookup below stay under one hold.
      if (hasProperty(configKey, propertyName)) {
        o = propertiesMap.get(configKey).get(propertyName);
        if (null != o) {
          if (o instanceof String) {
            String propertyValueStr = (String) o;
            // "__EMPTY__" is a sentinel for an explicitly empty value. Typed getters pass
            // nullForEmpty=true so it reads as absent. The validation checks pass false so that it
            // still counts as provided.
            if (propertyValueStr.equals("__EMPTY__") && nullForEmpty) {
              propertyValue = null;
            } else {
              propertyValue = valueClazz.cast(o);
              // Substitution runs only on String results. Strings asked for as another type fail
              // the cast, e.g. getBoolean on the string "true" ends in IllegalStateException
              // rather than being parsed.
              if (propertyValue instanceof String) {
                String strPropertyValue = (String) propertyValue;
                strPropertyValue = doPropertySubstitution(strPropertyValue);
                propertyValue = valueClazz.cast(strPropertyValue);
              }
            }
          } else if (o instanceof Integer && Long.class.isAssignableFrom(valueClazz)) {
            // Integer-to-Long widening goes through the decimal text. A stored Integer 5 read with
            // getLong returns 5L.
            Long propertyValueLong = Long.valueOf(String.valueOf(o));
            propertyValue = valueClazz.cast(propertyValueLong);
          } else if (o instanceof Long && Integer.class.isAssignableFrom(valueClazz)) {
            // Long-to-Integer narrowing also goes through the text. A stored Long outside int
            // range, e.g. 3000000000, makes Integer.valueOf throw NumberFormatException, which the
            // ClassCastException handler below does not catch. Other numeric mismatches, such as a
            // stored Double read as Float, fail the cast instead.
            Integer propertyValueInteger = Integer.valueOf(String.valueOf(o));
            propertyValue = valueClazz.cast(propertyValueInteger);
          } else if (o instanceof List) {
            // A List value is turned into an array of the requested component type, e.g. a List of
            // strings read via getStringArray becomes String[]. An element of the wrong type
            // raises ArrayStoreException. For a non-array class such as Object.class the result is
            // a plain Object[].
            List list = (List) o;
            propertyValue = valueClazz.cast(valueClazz.isArray()
                ? list.toArray((Object[]) Array.newInstance(valueClazz.getComponentType(), 0)) : list.toArray());
          } else {
            propertyValue = valueClazz.cast(o);
          }
        }
      }
    } catch (ClassCastException | ArrayStoreException e) {
      // Type mismatches are reported as IllegalStateException naming the stored and expected
      // classes.
      if (null != o) {
        throw new IllegalStateException("Invalid type encountered: found " + o.getClass().getName()
            + " but expected "
            + valueClazz.getName(), e);
      } else {
        throw e;
      }
    } finally {
      rrwl.readLock().unlock();
    }
    return (null == propertyValue ? defaultValue : propertyValue);
  }

  /**
   * Expands every "${name}" in a string value. "id" in any case becomes this config's id, and any
   * other name becomes the JVM system property of that name. An unknown name becomes the empty
   * string. Example: with id "c7" and system property dir="/tmp", "${dir}/${ID}" gives "/tmp/c7",
   * and "${nope}x" gives "x".
   */
  private String doPropertySubstitution(String propertyValue) {
    Matcher matcher = PROPERTY_SUBSTITUTION_MATCHER.get();
    matcher.reset(propertyValue);
    while (matcher.find()) {
      String group = matcher.group(1);
      String replacement = group.equalsIgnoreCase("id") ? getID() : System.getProperty(group);
      // String.replace swaps every occurrence of the same placeholder at once, so a repeated
      // "${id}" is handled in one pass.
      propertyValue = propertyValue.replace("${" + group + "}", (null == replacement ? "" : replacement));
      // The string changed, so the matcher is re-pointed at the new text and the search starts
      // again from the beginning. Text brought in by a replacement is therefore scanned again as
      // well.
      matcher.reset(propertyValue);
    }
    return propertyValue;
  }

  /**
   * Checks every annotated property of the component class and its super-classes, and reports them
   * all in one CrawlConfigException. It reads with nullForEmpty=false, so "__EMPTY__" counts as a
   * value. Only OBJECT-typed properties may be missing.
   */
  private void checkProperties(Key configKey)
      throws CrawlConfigException {
    Class clazz = configKey.getComponentClass();
    Map<String, String> errors = new HashMap<>();
    try {
      Map<String, Property> propsMap = PropertyUtil.getAllProperties(clazz);
      for (Map.Entry<String, Property> pme : propsMap.entrySet()) {
        String propKey = pme.getKey();
        Property prop = pme.getValue();
        // A null here means neither an annotation default nor an explicit value was stored.
        Object o = get(configKey, propKey, Object.class, null, false);
        if ((null == o) && (prop.type() != Property.Type.OBJECT)) {
          errors.put(propKey, "Null value provided for class " + clazz.getName()
              + " or one of its super-classes");
        }
        if ((null != prop.allowedValues()) && (prop.allowedValues().length > 0)) {
          if (prop.type().equals(Property.Type.OBJECT) || prop.type()
              .equals(Property.Type.STRING_ARRAY)) {
            errors.put(propKey, "allowedValues= is not supported on OBJECT nor STRING_ARRAY "
                + "properties");
          } else {
            // Allowed values are written as strings in the annotation and parsed to the property's
            // type before comparing. The membership test uses equals(), so a stored value of a
            // different boxed type, e.g. Long 5 against a parsed Integer 5, does not match.
            Set<Object> allowedValues = new HashSet<>(prop.allowedValues().length);
            for (String allowedValueStr : prop.allowedValues()) {
              allowedValues.add(PropertyUtil.stringToTypedPropertyValue(prop, allowedValueStr));
            }
            if (!allowedValues.contains(o)) {
              errors.put(propKey, "Non-allowed value for class " + clazz.getName()
                  + " or one of its super-classes"
                  + ", allowedValues=" + Arrays.toString(prop.allowedValues()));
            }
          }
        }
      }
    } catch (PropertyException e) {
      throw new RuntimeException(
          "Property access failure on class " + configKey.getComponentClass()
              .getName());
    }
    if (!errors.isEmpty()) {
      throw new CrawlConfigException(errors);
    }
  }

  private void checkPropertyMaps(Key configKey)
      throws CrawlConfigException {
    Class clazz = configKey.getComponentClass();
    Map<String, String> errors = new HashMap<>();
    try {
      Map<String, PropertyMap> propMapsMap = PropertyUtil.getAllPropertyMaps(clazz);
      for (String propMapKey : propMapsMap.keySet()) {
        // Each declared property map must have a value stored under its name. Its contents are not
        // inspected here.
        if (null == get(configKey, propMapKey, Object.class, null, false)) {
          errors.put(propMapKey,
              "Null value provided for class " + clazz.getName()
                  + " or one of its super-classes");
        }
      }
    } catch (PropertyException e) {
      throw new RuntimeException(
          "Property access failure on class " + configKey.getComponentClass().getName());
    }
    if (!errors.isEmpty()) {
      throw new CrawlConfigException(errors);
    }
  }

  private void checkUnknownKeys(Key configKey)
      throws CrawlConfigException {
    Class clazz = configKey.getComponentClass();
    Map<String, String> errors = new HashMap<>();
    try {
      Map<String, Property> propsMap = PropertyUtil.getAllProperties(clazz);
      Map<String, PropertyMap> propMapsMap = PropertyUtil.getAllPropertyMaps(clazz);
      // Assumes the key is registered in propertiesMap. Every key made by initConfigKey is, even
      // those with no defaults.
      for (String propKey : propertiesMap.get(configKey).keySet()) {
        // The "class" key is not a component property and is never flagged as unknown.
        if ((!propsMap.containsKey(propKey)) && (!propMapsMap.containsKey(propKey)) && (!"class"
            .equalsIgnoreCase(propKey))) {
          errors.put(propKey,
              "Unknown property or property-map in class " + configKey.getComponentClass().getName()
                  + " or one of its super-classes");
        }
      }
    } catch (PropertyException e) {
      throw new RuntimeException(
          "Property access failure on class " + configKey.getComponentClass().getName());
    }
    if (!errors.isEmpty()) {
      throw new CrawlConfigException(errors);
    }
  }

  /**
   * Builds an independent config with fresh outer and inner property maps, so later set() calls on
   * either side do not reach the other. Stored values are not copied: arrays and maps inside them
   * are the same objects in both configs. Key instances and the emitter key list are shared as
   * well. controller, crawlState, checkpointParams and onFetcherComponent are not carried over, so
   * the copy starts with onFetcherComponent false.
   */
  private CrawlConfig deepCopy()
      throws CrawlConfigException {
    CrawlConfig clonedConfig = null;
    rrwl.readLock().lock();
    try {
      // The constructor registers its own global Crawler key and map and advances its counter. The
      // assignments below replace the map, counter and global key, so the copy's keys equal this
      // config's keys.
      clonedConfig = new CrawlConfig(getID(), this.schema);
      ConcurrentMap<Key<? extends Component>, ConcurrentMap<String, Object>>
          clonedPropertiesMap =
          new ConcurrentHashMap<>();
      for (Key<? extends Component> configKey : propertiesMap.keySet()) {
        ConcurrentMap<String, Object> clonedPropertyMap = new ConcurrentHashMap<>();
        clonedPropertiesMap.put(configKey, clonedPropertyMap);
        for (Map.Entry<String, Object> pme : propertiesMap.get(configKey).entrySet()) {
          clonedPropertyMap.put(pme.getKey(), pme.getValue());
        }
      }
      // The copy uses the same injector instance.
      clonedConfig.setInjector(getInjector());
      clonedConfig.propertiesMap = clonedPropertiesMap;
      clonedConfig.configKeyCounter = configKeyCounter;
      // Keys compare by class name and key number. The copied keys therefore find their properties
      // in the copied map.
      clonedConfig.globalConfigKey = globalConfigKey;
      clonedConfig.crawlControllerConfigKey = crawlControllerConfigKey;
      clonedConfig.crawlDBStoreConfigKey = crawlDBStoreConfigKey;
      clonedConfig.fetcherConfigKey = fetcherConfigKey;
      clonedConfig.emitterConfigKeys = emitterConfigKeys;

      /* The below are shallow copied */
      clonedConfig.container = container;
      // These collaborators are the same instances in both configs, so state inside them is shared
      // with any crawler built from the copy.
      clonedConfig.linkChecker = linkChecker;
      clonedConfig.linkRewriter = linkRewriter;
      clonedConfig.refreshPolicy = refreshPolicy;
      clonedConfig.splitter = splitter;
      clonedConfig.checkpoint = checkpoint;
      clonedConfig.collectionId = collectionId;
      clonedConfig.parserId = parserId;
      clonedConfig.pipelineId = pipelineId;
      clonedConfig.connectorType = connectorType;
    } finally {
      rrwl.readLock().unlock();
    }
    return clonedConfig;
  }

  /**
   * Validates config property values for a given component key while performing basic checks if
   * the component is not a fetcher, FS or crawler
   *
   * @param configKey Component Key for this config
   * @throws CrawlConfigException if config validation fails
   */
  public void validateConfig(Key<? extends Component> configKey)
      throws CrawlConfigException {
    validateConfig(configKey, true);
  }

  /**
   * Validates one component against a copy of the config, so a component's validateConfig can set
   * values through its View without changing this config. The write lock keeps setters out during
   * the copy and the check.
   */
  private void validateConfig(Key<? extends Component> configKey, boolean doBasicChecks)
      throws CrawlConfigException {
    rrwl.writeLock().lock();
    try {
      CrawlConfig clonedConfig = deepCopy();
      if (doBasicChecks) {
        doBasicChecks(clonedConfig, configKey);
      }
      // Probing getConstructor first gives a clear message for a missing no-arg constructor.
      // Otherwise it would surface later as a reflection failure.
      try {
        // Make sure the component has a no-arg constructor.
        configKey.getComponentClass().getConstructor();
      } catch (NoSuchMethodException e) {
        throw new RuntimeException(
            "No-arg constructor not found for class " + configKey.getComponentClass().getName());
      }
      Component component = ConstructorUtils.invokeConstructor(configKey.getComponentClass());
      if (Fetcher.class.isAssignableFrom(configKey.getComponentClass())) {
        // Only the copy is marked. Any FS key created through the copy during the fetcher's
        // validation then receives schema defaults (see initConfigKey).
        clonedConfig.onFetcherComponent = true;
      }
      // The component sees the copy through a View bound to its own key. CrawlConfigException from
      // here goes back to the caller. Reflection failures are wrapped as RuntimeException.
      component.validateConfig(clonedConfig.new View<>(configKey));
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException
        | InstantiationException e) {
      throw new RuntimeException("Configuration validation failure", e);
    } finally {
      rrwl.writeLock().unlock();
    }
  }

  /**
   * Validates all config property values for components
   *
   * @throws CrawlConfigException if config validation fails
   */
  public void validateAllConfig()
      throws CrawlConfigException {
    // Requires the global, crawldb, controller, fetcher and emitter keys to be set. An empty
    // emitter list passes, and only null is rejected.
    rrwl.writeLock().lock();
    try {
      List<Key<? extends Component>> configKeys = new ArrayList<>();
      // The constructor always sets the global key, so this check guards against a config whose
      // fields were changed afterwards.
      if (null == getGlobalConfigKey()) {
        throw new RuntimeException("No global config-key");
      }
      if (null == getCrawlDBStoreConfigKey()) {
        throw new RuntimeException("No crawldb config-key");
      }
      if (null == getCrawlControllerConfigKey()) {
        throw new RuntimeException("No crawl-controller config-key");
      }
      if (null == getFetcherConfigKey()) {
        throw new RuntimeException("No fetcher config-key");
      }
      if (null == getEmitterConfigKeys()) {
        throw new RuntimeException("No emitter config-key(s)");
      }
      configKeys.add(getGlobalConfigKey());
      configKeys.add(getCrawlDBStoreConfigKey());
      configKeys.add(getCrawlControllerConfigKey());
      configKeys.add(getFetcherConfigKey());
      configKeys.addAll(getEmitterConfigKeys());
      // Sorting by key number makes the checks run in creation order. The global Crawler key is
      // always number 0, so it comes first.
      Collections.sort(configKeys);

      // Errors are gathered across all components so one exception lists every problem. If any
      // basic check fails, the detailed per-component validation is skipped entirely.
      List<CrawlConfigException> errors = new ArrayList<>();
      /* First perform basic checks */
      for (Key<? extends Component> configKey : configKeys) {
        try {
          // Basic checks read this config directly, while the later validateConfig calls each work
          // on a fresh copy.
          doBasicChecks(this, configKey);
        } catch (CrawlConfigException e) {
          errors.add(e);
        }
      }
      if (errors.size() > 0) {
        throwAggregateException(errors);
      }
      /* Proceed with detailed checks */
      for (Key<? extends Component> configKey : configKeys) {
        try {
          // Detailed checks run only when every basic check passed. Their failures are gathered
          // the same way.
          validateConfig(configKey, false);
        } catch (CrawlConfigException e) {
          errors.add(e);
        }
      }
      if (errors.size() > 0) {
        throwAggregateException(errors);
      }
    } finally {
      rrwl.writeLock().unlock();
    }
  }

  /**
   * Static and given the config explicitly, so it can run on either this config or a copy.
   * Fetcher, FS and Crawler classes are exempt. All other components must pass property,
   * property-map and unknown-key checks, in that order, and the first failing check stops the rest
   * for that key.
   */
  private static void doBasicChecks(CrawlConfig config, Key configKey)
      throws CrawlConfigException {
    /* Fetcher, FS and Crawler components are skipped by the basic checks. */
    if (!Fetcher.class.isAssignableFrom(configKey.getComponentClass()) && !FS.class
        .isAssignableFrom(configKey.getComponentClass()) && !Crawler.class
        .isAssignableFrom(configKey.getComponentClass())) {
      config.checkProperties(configKey);
      config.checkPropertyMaps(configKey);
      config.checkUnknownKeys(configKey);
    }
  }

  /**
   * Merges the property-to-message maps in list order. When two components report the same
   * property name, the later message replaces the earlier one. Only the first non-null cause is
   * kept. The method always throws.
   */
  private void throwAggregateException(List<CrawlConfigException> errors)
      throws CrawlConfigException {
    Map<String, String> m = new LinkedHashMap<>(errors.size());
    Throwable cause = null;
    for (CrawlConfigException e : errors) {
      m.putAll(e.getPropertyToMessageMap());
      // Later causes are dropped, and their messages survive only through the merged map.
      if ((null == cause) && (null != e.getCause())) {
        cause = e.getCause();
      }
    }
    if (null != cause) {
      throw new CrawlConfigException(m, cause);
    } else {
      throw new CrawlConfigException(m);
    }
  }

  /**
   * Global properties are placed at the top level without a "class" entry. Each component becomes
   * a nested map that starts with "class", which is why checkUnknownKeys ignores that key.
   */
  @CoverageIgnore
  public LinkedHashMap<String, Object> toSimpleMap() {
    LinkedHashMap<String, Object> simpleMap = new LinkedHashMap<>();
    rrwl.readLock().lock();
    try {
      simpleMap.putAll(configToSimpleMap(getGlobalConfigKey(), false));
      // A component whose key was never set appears as an empty map.
      simpleMap.put("crawlDBStore", configToSimpleMap(getCrawlDBStoreConfigKey(), true));
      simpleMap.put("crawlController", configToSimpleMap(getCrawlControllerConfigKey(), true));
      simpleMap.put("fetcher", configToSimpleMap(getFetcherConfigKey(), true));
      List<Key<Emitter>> emitterConfigKeys = getEmitterConfigKeys();
      // Sorts the stored emitter key list itself, so the config's own list ends up in key-number
      // order.
      Collections.sort(emitterConfigKeys);
      LinkedHashMap[] emitterConfigMaps = new LinkedHashMap[emitterConfigKeys.size()];
      for (int i = 0; i < emitterConfigMaps.length; i++) {
        emitterConfigMaps[i] = configToSimpleMap(emitterConfigKeys.get(i), true);
      }
      simpleMap.put("emitters", emitterConfigMaps);
    } finally {
      rrwl.readLock().unlock();
    }
    return simpleMap;
  }

  @CoverageIgnore
  private LinkedHashMap<String, Object> configToSimpleMap(Key configKey, boolean addClass) {
    LinkedHashMap<String, Object> simplePropertyMap = new LinkedHashMap<>();
    rrwl.readLock().lock();
    try {
      if (null != configKey) {
        if (addClass) {
          simplePropertyMap.put("class", configKey.getComponentClass().getName());
        }
        List<String> propKeys = new ArrayList(propertiesMap.get(configKey).keySet());
        Collections.sort(propKeys);
        for (String propKey : propKeys) {
          // Read with nullForEmpty=true and with substitution, so "__EMPTY__" shows as null and
          // "${...}" placeholders are expanded in the output.
          simplePropertyMap.put(propKey, get(configKey, propKey, Object.class, null, true));
        }
      }
    } finally {
      rrwl.readLock().unlock();
    }
    return simplePropertyMap;
  }

  /**
   * Returns the live map, not a copy. Access through it does not take rrwl.
   */
  @SuppressWarnings("unused")
  public Map getPropertiesMap() {
    return propertiesMap;
  }

  /**
   * Dumps every registered key in creation order, including keys later replaced by another
   * setFetcher or similar call. Values are printed as stored, without substitution.
   */
  public String toString() {
    /* Human readable dump of config properties */
    StringBuilder output = new StringBuilder(Utils.NEWLINE);
    rrwl.readLock().lock();
    try {
      List<Key<? extends Component>> configKeys = new ArrayList<>(propertiesMap.keySet());
      Collections.sort(configKeys);
      for (Key configKey : configKeys) {
        output.append("[").append(configKey.getComponentClass().getName()).append(", keyNumber=")
            .append(configKey.keyNumber).append("]").append(Utils.NEWLINE);
        List<String> propKeys = new ArrayList(propertiesMap.get(configKey).keySet());
        Collections.sort(propKeys);
        Map<String, Object> propValues = propertiesMap.get(configKey);
        Map<String, Property> propAnnotations =
            PropertyUtil.getAllProperties(configKey.getComponentClass());
        for (String propKey : propKeys) {
          Object value = propValues.get(propKey);
          // Do not show the empty string property values in config dumps.
          if (value.equals("__EMPTY__")) {
            continue;
          }
          output.append("\t").append("[").append(propKey).append("]").append(Utils.NEWLINE);
          if (value instanceof String[]) {
            for (String s : (String[]) value) {
              output.append("\t\t").append(s).append(Utils.NEWLINE);
            }
          } else if (value instanceof Map) {
            for (Map.Entry<?, ?> me : ((Map<?, ?>) value).entrySet()) {
              output.append("\t\t").append(me.getKey()).append(" -> ").append(me.getValue())
                  .append(Utils.NEWLINE);
            }
          } else {
            // Masking applies only in this scalar branch. String-array and map values are printed
            // as stored.
            if ((propAnnotations.containsKey(propKey)) && (propAnnotations.get(
                propKey).type().equals(Property.Type.SECRET))) {
              value = "< secret >";
            }
            output.append("\t\t").append(value.toString()).append(Utils.NEWLINE);
          }
          output.append(Utils.NEWLINE);
        }
        output.append(Utils.NEWLINE);
      }
    } catch (PropertyException e) {
      throw new RuntimeException("Failed to retrieve property details", e);
    } finally {
      rrwl.readLock().unlock();
    }
    return output.toString();
  }

  /**
   * Creates and registers a key under both the monitor and the write lock. Annotation defaults are
   * stored first, and schema defaults of the same name then overwrite them. The key number is
   * consumed by configKeyCounter++ before castConfigKey runs, so a class of the wrong type leaves
   * a gap in the numbering and no map entry.
   */
  @SuppressWarnings("unchecked")
  private synchronized <T extends Component> Key<T> initConfigKey(String className,
      Class<T> type) {
    Key<T> componentConfigKey = null;
    rrwl.writeLock().lock();
    try {
      Class<?> clazz = Class.forName(className);
      if (!Component.class.isAssignableFrom(clazz)) {
        throw new RuntimeException(
            "Class " + className + " does not implement " + Component.class.getName());
      }
      Class<Component> componentClazz = (Class<Component>) clazz;
      // The counter starts at 0 and the constructor creates the Crawler key first. The global key
      // is therefore always number 0.
      componentConfigKey = castConfigKey(new Key<>(componentClazz, configKeyCounter++), type);
      propertiesMap.put(componentConfigKey, new ConcurrentHashMap<>());
      for (Map.Entry<String, Object>
          defaultPropValue : PropertyUtil.getAllPropertyDefaults(componentClazz)
          .entrySet()) {
        set(componentConfigKey, defaultPropValue.getKey(), defaultPropValue.getValue());
      }
      // Schema defaults apply only to fetchers, crawlers, and FS components created while
      // onFetcherComponent is true. They are skipped entirely when no schema was given.
      if (schema != null && (Fetcher.class.isAssignableFrom(clazz)
          || (FS.class.isAssignableFrom(clazz) && onFetcherComponent)
          || Crawler.class.isAssignableFrom(clazz))) {
        Map<String, AnyType> schemaProperties = schema.getProperties();
        // Drop these schema fields before reading the defaults
        schemaProperties.remove("initial_mapping");
        schemaProperties.remove("db");
        schemaProperties.remove("collection");
        setSchemaDefaultValues(clazz, componentConfigKey, schemaProperties);
      }
    } catch (ClassNotFoundException | PropertyException e) {
      throw new RuntimeException("Failed to initialize config-key for class: " + className, e);
    } finally {
      rrwl.writeLock().unlock();
    }
    return componentConfigKey;
  }


  /**
   * Walks the schema recursively. A nested object's own properties are matched by their own names,
   * without the parent's name as a prefix. Prefixes are stripped by component kind. For FS,
   * "f.fs.maxSize" becomes "maxSize". For Fetcher, "f.timeout" becomes "timeout". Crawler takes
   * only keys without an "f." prefix, e.g. "depth".
   */
  private void setSchemaDefaultValues(Class clazz, Key<?> componentConfigKey,
      Map<String, AnyType> properties) {
    for (Map.Entry<String, AnyType> property : properties.entrySet()) {
      String key = property.getKey();
      AnyType anyType = property.getValue();
      // An object node is descended into, and its own default, if any, is still applied below.
      if (anyType.getType().getValue().equalsIgnoreCase("object")) {
        setSchemaDefaultValues(clazz, componentConfigKey, ((ObjectType) anyType).getProperties());
      }
      if (anyType.getDefaultValue() != null) {
        // FS is tested before Fetcher, so a class that is both takes "f.fs." keys as FS
        // properties. Its other "f." keys still fall through to the Fetcher rule.
        if (FS.class.isAssignableFrom(clazz) && key.startsWith("f.fs.")) {
          key = key.substring("f.fs.".length());
          set(componentConfigKey, key, anyType.getDefaultValue());
        } else if (Fetcher.class.isAssignableFrom(clazz) && key.startsWith("f.")) {
          key = key.substring("f.".length());
          set(componentConfigKey, key, anyType.getDefaultValue());
        } else if (Crawler.class.isAssignableFrom(clazz) && !key.startsWith("f.")) {
          set(componentConfigKey, key, anyType.getDefaultValue());
        }
      }
    }
  }

  /**
   * Creates the keys in array order, so their numbers follow that order. An empty array yields an
   * empty list.
   */
  private synchronized <T extends Component> List<Key<T>> initConfigKeys(String[] classNames,
      Class<T> type) {
    List<Key<T>> configKeys = new ArrayList<>();
    rrwl.writeLock().lock();
    try {
      for (String className : classNames) {
        configKeys.add(initConfigKey(className, type));
      }
    } finally {
      rrwl.writeLock().unlock();
    }
    return configKeys;
  }

  /**
   * Fails with RuntimeException when the class is not a subtype of the expected component type,
   * e.g. a Store class passed to setFetcher.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Component> Key<T> castConfigKey(Key<? extends Component> configKey,
      Class<T> type) {
    Key<T> configKeyTRet = null;
    if (type.isAssignableFrom(configKey.getComponentClass())) {
      configKeyTRet = (Key<T>) configKey;
    } else {
      throw new RuntimeException(
          "Class " + configKey.getComponentClass().getName() + " does not extend "
              + type.getName());
    }
    return configKeyTRet;
  }

  /**
   * Set id to uniquely identify the collection for which this crawl is done
   *
   * @param collectionId Unique identifier for the collection for which this crawl is done
   */
  public void setCollectionId(String collectionId) {
    this.collectionId = collectionId;
  }

  /**
   * Set id to uniquely identify the parser to be used for this crawl
   *
   * @param parserId Unique identifier for the parser needed for this crawl
   */
  public void setParserId(String parserId) {
    this.parserId = parserId;
  }

  /**
   * Set id to uniquely identify the pipeline to be used for this crawl
   *
   * @param pipelineId Unique identifier for the ingest pipeline needed for this crawl
   */
  public void setPipelineId(String pipelineId) {
    this.pipelineId = pipelineId;
  }

  /**
   * Set type of the current connector running this crawl
   *
   * @param connectorType Connector type for this crawl
   */
  public void setConnectorType(String connectorType) {
    this.connectorType = connectorType;
  }

  /**
   * Get collection identifier for the collection for which this crawl is done
   *
   * @return String collection identifier
   */
  public String getCollectionId() {
    return this.collectionId;
  }

  /**
   * Get parser identifier needed for this crawl
   *
   * @return String parser Id
   */
  public String getParserId() {
    return parserId;
  }

  /**
   * Get pipeline identifier needed for this crawl
   *
   * @return String pipeline identifier
   */
  public String getPipelineId() {
    return pipelineId;
  }

  /**
   * Get connector type of this crawl
   *
   * @return String connector type
   */
  public String getConnectorType() {
    return connectorType;
  }

  /**
   * View of the crawl config bound to a single component key.
   */
  public class View<T extends Component> {

    /**
     * A View has no property storage of its own. Every read and write goes through
     * CrawlConfig.this, so a View from buildCrawler or validateConfig sees that copy, not the
     * config it came from.
     */
    private Key<T> configKey;

    public View(Key<T> configKey) {
      this.configKey = configKey;
    }

    /**
     * Get the key registered for this config view
     *
     * @return Key<T> key for this config
     */
    public Key<T> getConfigKey() {
      return configKey;
    }

    public CrawlConfig getFullConfig() {
      return CrawlConfig.this;
    }

    public CrawlStatus getCrawlStatus() {
      return getFullConfig().getCrawlStatus();
    }

    public CrawlerContainer getContainer() {
      return CrawlConfig.this.getContainer();
    }

    public boolean hasLinkChecker() {
      return CrawlConfig.this.hasLinkChecker();
    }

    public LinkChecker getLinkChecker() {
      return CrawlConfig.this.getLinkChecker();
    }

    public boolean hasLinkRewriter() {
      return CrawlConfig.this.hasLinkRewriter();
    }

    public LinkRewriter getLinkRewriter() {
      return CrawlConfig.this.getLinkRewriter();
    }

    public boolean hasSplitter() {
      return CrawlConfig.this.hasSplitter();
    }

    public Splitter getSplitter() {
      return CrawlConfig.this.getSplitter();
    }

    /**
     * Get the id for this CrawlConfig object
     *
     * @return String id of the config object
     */
    public String getID() {
      return CrawlConfig.this.getID();
    }

    /**
     * Returns the global thread-count property named by this view's key
     *
     * @return thread count, or 0 if the key has no thread-count property
     */
    public int getThreadCount() {
      // Returns 0 only when the key names no thread-count property. When it does, the global
      // property must be set, because the no-default getter throws NullPointerException if it is
      // missing.
      return (null == configKey.getThreadCountKey() ? 0
          : getGlobalInteger(configKey.getThreadCountKey()));
    }

    /**
     * Checks if the config has the provided property key
     *
     * @param propertyName String property key
     * @return boolean true indicating the config has property false otherwise
     */
    public boolean hasProperty(String propertyName) {
      return CrawlConfig.this.hasProperty(getConfigKey(), propertyName);
    }

    /**
     * Set property for a given property name and property value
     *
     * @param propertyName  String property key
     * @param propertyValue Object property value
     */
    public void set(String propertyName, Object propertyValue) {
      CrawlConfig.this.set(getConfigKey(), propertyName, propertyValue);
    }

    /**
     * Set global property for a given property name and property value
     *
     * @param propertyName  String property key
     * @param propertyValue Object property value
     */
    public void setGlobal(String propertyName, Object propertyValue) {
      CrawlConfig.this.set(CrawlConfig.this.getGlobalConfigKey(), propertyName, propertyValue);
    }

    /**
     * Set property for a given property name and property value
     *
     * @param propertyName  String property key
     * @param propertyValue boolean property value
     */
    public void setBoolean(String propertyName, Boolean propertyValue) {
      CrawlConfig.this.set(getConfigKey(), propertyName, propertyValue);
    }

    /**
     * Set global property for a given property name and property value
     *
     * @param propertyName  String property key
     * @param propertyValue boolean property value
     */
    public void setGlobalBoolean(String propertyName, Boolean propertyValue) {
      CrawlConfig.this.setGlobalBoolean(propertyName, propertyValue);
    }

    /**
     * Set property for a given property name and property value
     *
     * @param propertyName  String property key
     * @param propertyValue integer property value
     */
    public void setInteger(String propertyName, Integer propertyValue) {
      CrawlConfig.this.set(getConfigKey(), propertyName, propertyValue);
    }

    /**
     * Set global property for a given property name and property value
     *
     * @param propertyName  String property key
     * @param propertyValue integer property value
     */
    public void setGlobalInteger(String propertyName, Integer propertyValue) {
      CrawlConfig.this.setGlobalInteger(propertyName, propertyValue);
    }

    /**
     * Set property for a given property name and property value
     *
     * @param propertyName  String property key
     * @param propertyValue float property value
     */
    public void setFloat(String propertyName, Float propertyValue) {
      CrawlConfig.this.set(getConfigKey(), propertyName, propertyValue);
    }

    /**
     * Set global property for a given property name and property value
     *
     * @param propertyName  String property key
     * @param propertyValue float property value
     */
    public void setGlobalFloat(String propertyName, Float propertyValue) {
      CrawlConfig.this.setGlobalFloat(propertyName, propertyValue);
    }

    /**
     * Set property for a given property name and property value
     *
     * @param propertyName  String property key
     * @param propertyValue long property value
     */
    public void setLong(String propertyName, Long propertyValue) {
      CrawlConfig.this.set(getConfigKey(), propertyName, propertyValue);
    }

    /**
     * Set global property for a given property name and property value
     *
     * @param propertyName  String property key
     * @param propertyValue long property value
     */
    public void setGlobalLong(String propertyName, Long propertyValue) {
      CrawlConfig.this.setGlobalLong(propertyName, propertyValue);
    }

    /**
     * Set property for a given property name and property value
     *
     * @param propertyName  String property key
     * @param propertyValue String property value
     */
    public void setString(String propertyName, String propertyValue) {
      CrawlConfig.this.set(getConfigKey(), propertyName, propertyValue);
    }

    /**
     * Set global property for a given property name and property value
     *
     * @param propertyName  String property key
     * @param propertyValue String property value
     */
    public void setGlobalString(String propertyName, String propertyValue) {
      CrawlConfig.this.setGlobalString(propertyName, propertyValue);
    }

    /**
     * Set property for a given property name and property value
     *
     * @param propertyName  String property key
     * @param propertyValue String array property value
     */
    public void setStringArray(String propertyName, String... propertyValue) {
      CrawlConfig.this.setStringArray(getConfigKey(), propertyName, propertyValue);
    }

    /**
     * Set global property for a given property name and property value
     *
     * @param propertyName  String property key
     * @param propertyValue String array property value
     */
    public void setGlobalStringArray(String propertyName, String... propertyValue) {
      CrawlConfig.this.setGlobalStringArray(propertyName, propertyValue);
    }

    /**
     * Set property for a given property name and property value
     *
     * @param propertyName  String property key
     * @param propertyValue Map property value
     */
    public void setMap(String propertyName, Map<String, Object> propertyValue) {
      CrawlConfig.this.setMap(getConfigKey(), propertyName, propertyValue);
    }

    /**
     * Set global property for a given property name and property value
     *
     * @param propertyName  String property key
     * @param propertyValue Map property value
     */
    public void setGlobalMap(String propertyName, Map<String, Object> propertyValue) {
      CrawlConfig.this.setGlobalMap(propertyName, propertyValue);
    }

    /**
     * Get property value for a given property key
     *
     * @param propertyName String property key
     * @param defaultValue Object property value
     * @return Object property value
     */
    public Object get(String propertyName, Object defaultValue) {
      return CrawlConfig.this.get(getConfigKey(), propertyName, defaultValue);
    }

    /**
     * Get property value for a given property key
     *
     * @param propertyName String property key
     * @return Object property value
     */
    public Object get(String propertyName) {
      return CrawlConfig.this.get(getConfigKey(), propertyName, null);
    }

    /**
     * Get global property value for a given property key
     *
     * @param propertyName String property key
     * @param defaultValue Object property value
     * @return Object property value
     */
    public Object getGlobal(String propertyName, Object defaultValue) {
      return CrawlConfig.this.getGlobal(propertyName, defaultValue);
    }

    /**
     * Get global property value for a given property key
     *
     * @param propertyName String property key
     * @return Object property value
     */
    public Object getGlobal(String propertyName) {
      return CrawlConfig.this.getGlobal(propertyName, null);
    }

    /**
     * Get property value for a given property key
     *
     * @param propertyName String property key
     * @return boolean property value
     */
    public boolean getBoolean(String propertyName) {
      return CrawlConfig.this.getBoolean(getConfigKey(), propertyName);
    }

    /**
     * Get property value for a given property key
     *
     * @param propertyName String property key
     * @param defaultValue boolean property value
     * @return boolean property value
     */
    public boolean getBoolean(String propertyName, boolean defaultValue) {
      return CrawlConfig.this.getBoolean(getConfigKey(), propertyName, defaultValue);
    }

    /**
     * Get global property value for a given property key
     *
     * @param propertyName String property key
     * @return boolean property value
     */
    public boolean getGlobalBoolean(String propertyName) {
      return CrawlConfig.this.getGlobalBoolean(propertyName);
    }

    /**
     * Get global property value for a given property key
     *
     * @param propertyName String property key
     * @param defaultValue boolean property value
     * @return boolean property value
     */
    public boolean getGlobalBoolean(String propertyName, boolean defaultValue) {
      return CrawlConfig.this.getGlobalBoolean(propertyName, defaultValue);
    }

    /**
     * Get property value for a given property key
     *
     * @param propertyName String property key
     * @return float property value
     */
    public float getFloat(String propertyName) {
      return CrawlConfig.this.getFloat(getConfigKey(), propertyName);
    }

    /**
     * Get property value for a given property key
     *
     * @param propertyName String property key
     * @param defaultValue float property value
     * @return float property value
     */
    public float getFloat(String propertyName, float defaultValue) {
      return CrawlConfig.this.getFloat(getConfigKey(), propertyName, defaultValue);
    }

    /**
     * Get global property value for a given property key
     *
     * @param propertyName String property key
     * @return float property value
     */
    public float getGlobalFloat(String propertyName) {
      return CrawlConfig.this.getGlobalFloat(propertyName);
    }

    /**
     * Get global property value for a given property key
     *
     * @param propertyName String property key
     * @param defaultValue float property value
     * @return float property value
     */
    public float getGlobalFloat(String propertyName, float defaultValue) {
      return CrawlConfig.this.getGlobalFloat(propertyName, defaultValue);
    }

    /**
     * Get property value for a given property key
     *
     * @param propertyName String property key
     * @return long property value
     */
    public long getLong(String propertyName) {
      return CrawlConfig.this.getLong(getConfigKey(), propertyName);
    }

    /**
     * Get property value for a given property key
     *
     * @param propertyName String property key
     * @param defaultValue long property value
     * @return long property value
     */
    public long getLong(String propertyName, long defaultValue) {
      return CrawlConfig.this.getLong(getConfigKey(), propertyName, defaultValue);
    }

    /**
     * Get global property value for a given property key
     *
     * @param propertyName String property key
     * @return long property value
     */
    public long getGlobalLong(String propertyName) {
      return CrawlConfig.this.getGlobalLong(propertyName);
    }

    /**
     * Get global property value for a given property key
     *
     * @param propertyName String property key
     * @param defaultValue long property value
     * @return long property value
     */
    public long getGlobalLong(String propertyName, long defaultValue) {
      return CrawlConfig.this.getGlobalLong(propertyName, defaultValue);
    }

    /**
     * Get property value for a given property key
     *
     * @param propertyName String property key
     * @return integer property value
     */
    public int getInteger(String propertyName) {
      return CrawlConfig.this.getInteger(getConfigKey(), propertyName);
    }

    /**
     * Get property value for a given property key
     *
     * @param propertyName String property key
     * @param defaultValue integer property value
     * @return integer property value
     */
    public int getInteger(String propertyName, int defaultValue) {
      return CrawlConfig.this.getInteger(getConfigKey(), propertyName, defaultValue);
    }

    /**
     * Get global property value for a given property key
     *
     * @param propertyName String property key
     * @return integer property value
     */
    public int getGlobalInteger(String propertyName) {
      return CrawlConfig.this.getGlobalInteger(propertyName);
    }

    /**
     * Get global property value for a given property key
     *
     * @param propertyName String property key
     * @param defaultValue integer property value
     * @return integer property value
     */
    public int getGlobalInteger(String propertyName, int defaultValue) {
      return CrawlConfig.this.getGlobalInteger(propertyName, defaultValue);
    }

    /**
     * Get property value for a given property key
     *
     * @param propertyName String property key
     * @return String property value
     */
    public String getString(String propertyName) {
      return CrawlConfig.this.getString(getConfigKey(), propertyName);
    }

    /**
     * Get property value for a given property key
     *
     * @param propertyName String property key
     * @param defaultValue String property value
     * @return String property value
     */
    public String getString(String propertyName, String defaultValue) {
      return CrawlConfig.this.getString(getConfigKey(), propertyName, defaultValue);
    }

    /**
     * Get global property value for a given property key
     *
     * @param propertyName String property key
     * @return String property value
     */
    public String getGlobalString(String propertyName) {
      return CrawlConfig.this.getGlobalString(propertyName);
    }

    /**
     * Get global property value for a given property key
     *
     * @param propertyName String property key
     * @param defaultValue String property value
     * @return String property value
     */
    public String getGlobalString(String propertyName, String defaultValue) {
      return CrawlConfig.this.getGlobalString(propertyName, defaultValue);
    }

    /**
     * Get property value for a given property key
     *
     * @param propertyName String property key
     * @return String array property value
     */
    public String[] getStringArray(String propertyName) {
      return CrawlConfig.this.getStringArray(getConfigKey(), propertyName);
    }

    /**
     * Get property value for a given property key
     *
     * @param propertyName String property key
     * @param defaultValue String array property value
     * @return String array property value
     */
    public String[] getStringArray(String propertyName, String[] defaultValue) {
      return CrawlConfig.this.getStringArray(getConfigKey(), propertyName, defaultValue);
    }

    /**
     * Get global property value for a given property key
     *
     * @param propertyName String property key
     * @return String array property value
     */
    public String[] getGlobalStringArray(String propertyName) {
      return CrawlConfig.this.getGlobalStringArray(propertyName);
    }

    /**
     * Get global property value for a given property key
     *
     * @param propertyName String property key
     * @param defaultValue String array property value
     * @return String array property value
     */
    public String[] getGlobalStringArray(String propertyName, String[] defaultValue) {
      return CrawlConfig.this.getGlobalStringArray(propertyName, defaultValue);
    }

    /**
     * Get property value for a given property key
     *
     * @param propertyName String property key
     * @return Map property value
     */
    public Map<String, Object> getMap(String propertyName) {
      return CrawlConfig.this.getMap(getConfigKey(), propertyName);
    }

    /**
     * Get property value for a given property key
     *
     * @param propertyName String property key
     * @param defaultValue Map property value
     * @return Map property value
     */
    public Map<String, Object> getMap(String propertyName, Map<String, Object> defaultValue) {
      return CrawlConfig.this.getMap(getConfigKey(), propertyName, defaultValue);
    }

    /**
     * Get global property value for a given property key
     *
     * @param propertyName String property key
     * @return Map property value
     */
    public Map<String, Object> getGlobalMap(String propertyName) {
      return CrawlConfig.this.getGlobalMap(propertyName);
    }

    /**
     * Get global property value for a given property key
     *
     * @param propertyName String property key
     * @param defaultValue Map property value
     * @return Map property value
     */
    public Map<String, Object> getGlobalMap(String propertyName, Map<String, Object> defaultValue) {
      return CrawlConfig.this.getGlobalMap(propertyName, defaultValue);
    }

    public String toString() {
      return CrawlConfig.this.toString();
    }

    @SuppressWarnings("unused")
    public Map getPropertiesMap() {
      return CrawlConfig.this.getPropertiesMap();
    }
  }

  /**
   * Identity of a property scope. Equality and hashing use the component class name and the key
   * number only, so threadCountKey can change without moving the key inside propertiesMap. Only
   * CrawlConfig can create keys.
   */
  public static class Key<T extends Component> implements Comparable<Key> {

    private final Class<T> clazz;
    private final int keyNumber;
    private String threadCountKey;

    /**
     * A null class is rejected so that equals, hashCode and toString can rely on a class name.
     */
    private Key(Class<T> clazz, int keyNumber) {
      if (null == clazz) {
        throw new IllegalArgumentException("Null component class");
      }
      this.clazz = clazz;
      this.keyNumber = keyNumber;
    }

    /**
     * Get the component class for current Key
     *
     * @return Class<T> component class
     */
    public Class<T> getComponentClass() {
      return clazz;
    }

    /**
     * Get the key number for the current key
     *
     * @return int key number for the key value
     */
    public int getKeyNumber() {
      return keyNumber;
    }

    /**
     * Get the name of the global thread-count property
     *
     * @return String thread-count property name
     */
    public String getThreadCountKey() {
      return threadCountKey;
    }

    /**
     * Set the name of the global thread-count property
     *
     * @param threadCountKey String thread-count property name
     */
    public void setThreadCountKey(String threadCountKey) {
      this.threadCountKey = threadCountKey;
    }

    public String toString() {
      // Example output: "a.Fetch_3".
      return getComponentClass().getName() + "_" + getKeyNumber();
    }

    /**
     * Orders by key number only, which is creation order. Two keys with the same number but
     * different classes compare as 0 while not being equal.
     */
    public int compareTo(Key k) {
      return (getKeyNumber() > k.getKeyNumber() ? 1 : (getKeyNumber() < k.getKeyNumber() ? -1 : 0));
    }

    /**
     * The class is matched by name rather than by Class identity, so the same class loaded by
     * different loaders still matches.
     */
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      boolean areEqual = false;
      if (o instanceof Key) {
        Key k = (Key) o;
        if (k.getKeyNumber() == getKeyNumber() && k.getComponentClass().getName()
            .equals(getComponentClass().getName())) {
          areEqual = true;
        }
      }
      return areEqual;
    }

    /**
     * Consistent with equals: class "a.Fetch" with number 3 hashes the string "a.Fetch3".
     */
    public int hashCode() {
      return (getComponentClass().getName() + getKeyNumber()).hashCode();
    }
  }
}
