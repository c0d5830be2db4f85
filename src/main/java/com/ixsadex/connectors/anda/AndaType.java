package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.anda.config.supplier.FieldMappingsAndaDefaultSupplier;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.PropertyException;
import crawler.control.impl.local.LocalCrawlController;
import crawler.fetch.Fetcher;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains all required metadata and behavior of the Anda connector
 */
public abstract class AndaType extends DataSourceType {

  protected static final Logger LOG = LoggerFactory.getLogger(AndaType.class);

  /**
   * Nested prefixes combine, e.g. a file-system property "foo" on the fetcher becomes "f.fs.foo".
   */
  public static final String FETCHER_PREFIX = "f.";

  public static final String FS_PREFIX = "fs.";

  public static final String FETCHER_FS_PREFIX = FETCHER_PREFIX + FS_PREFIX;

  public static final String CRAWLDB_TYPE_PROP = "crawlDBType";

  public static final String INDEX_CRAWLDB_TO_SOLR_PROP = "indexCrawlDBToSolr";

  public static final String GLOBAL_DEDUPE_GROUP = "Dedupe";

  public static final String GLOBAL_RECRAWL_RULES_GROUP = "Recrawl Rules";

  public enum CrawlDBType {

    ON_DISK("on-disk"),
    IN_MEMORY("in-memory");

    private final String type;

    CrawlDBType(String type) {
      this.type = type;
    }

    public String getType() {
      return type;
    }
  }

  /**
   * These fields are filled by initConfiguration during construction.
   */
  private Map<String, Object> globalStaticProperties;
  private Map<String, String[]> fetcherPropertyGroups;
  private Map<String, Object> fetcherStaticProperties;
  private Map<String, String[]> allGroups;
  private List<String> globalMainProperties;
  private List<String> otherProperties;
  private List<String> fetcherProperties;

  @Override
  public String getCrawlControllerClassName() {
    return LocalCrawlController.class.getName();
  }

  /**
   * addExtraProperties calls overridable methods before any subclass constructor body has run.
   * Overrides of the get*Props methods, getFetcherClass and the like must not depend on subclass
   * instance fields.
   */
  protected AndaType(String category, String typeDescription, String title) {
    super(category, typeDescription, title);

    addExtraProperties();
  }

  /**
   * Whether or not security-trimming is enabled.
   * @return false by default.
   */
  protected boolean enableSecurityTrimming() {
    return false;
  }

  /**
   * Return the <code>Fetcher</code> class.
   *
   * @return the class for the Fetcher
   */
  public abstract Class<? extends Fetcher> getFetcherClass();

  /**
   * Return the properties consumed by the <code>Fetcher</code>. The names will
   * be prefixed with "f." e.g. A Fetcher property 'foo' becomes f.foo.
   * The default implementation returns an empty array.
   *
   * @return an array of Fetcher properties, default returns an empty array.
   */
  public String[] getFetcherProperties() {
    return new String[] {};
  }

  /**
   * Return the property names for connector specific file systems.
   * The default implementation returns an empty array.
   *
   * @return the properties.
   */
  protected String[] getFSProperties() {
    return new String[] {};
  }

  /**
   * Return a Map of property name to actual globalStaticProperties object.
   * Static globalStaticProperties are not modifiable by the user - the values
   * are set internally.
   *
   * @return Map of Static globalStaticProperties. The default implementation
   * returns an empty map.
   */
  public Map<String, Object> getGlobalStaticProperties() {
    return Collections.emptyMap();
  }

  /**
   * Return a Map of field group name to the <code>Fetcher</code> properties
   * contained in the group.
   *
   * @return a Map of field group name to the Fetcher properties in the group.
   * The default implementation contains an empty map.
   */
  public Map<String, String[]> getFetcherPropertyGroups() {
    return Collections.emptyMap();
  }

  /**
   * Return a Map of field name to static Fetcher Object on the Crawl
   * Configuration. The implementer is responsible for providing valid
   * static properties.
   *
   * @return a Map of Crawl Configuration names to static globalStaticProperties for that
   * name. The default implementation returns an empty map.
   */
  public Map<String, Object> getFetcherStaticProperties() {
    return Collections.emptyMap();
  }

  /**
   * @return the globalMainProperties
   */
  protected List<String> getGlobalMainProperties() {
    // A new mutable list is built on every call.
    return new ArrayList<String>() {{
      add("startLinks");
    }};
  }

  /**
   * All the properties exposed by ANDA for configuration. This list combines
   * the global property groups, the Fetcher properties prefixed with "f.",
   * the Fetcher property groups prefixed with "f.", and finally
   * globalMainProperties and all other properties.
   *
   * @return ordered list of property strings
   */
  public final Collection<String> getAndaPropertyNames() {
    // Throws a RuntimeException if any required value is null. The order is: group properties in
    // group insertion order, then "f."-prefixed fetcher properties, then "f."-prefixed fetcher
    // group properties, then the main properties, then the others. Duplicates are not removed,
    // e.g. fetcher property "foo" yields "f.foo".
    ensureNonNullReturnValues();
    Collection<String> properties = new ArrayList<>();
    // first output all the connector global specific properties.
    for (Map.Entry<String, String[]> group : allGroups.entrySet()) {
        for (String p : group.getValue()) {
          properties.add(p);
        }
    }
    // next all the fetcher properties
    for (String fetcherProperty : fetcherProperties) {
      properties.add(FETCHER_PREFIX + fetcherProperty);
    }
    // then, the fetcher property groups
    for (Map.Entry<String, String[]> fetcherGroup : fetcherPropertyGroups.entrySet()) {
      String[] groupProperties = fetcherGroup.getValue();
      for (String property : groupProperties) {
        properties.add(FETCHER_PREFIX + property);
      }
    }
    // then, the startlinks
    for (String property : globalMainProperties) {
      properties.add(property);
    }
    // then, the other unclassified properties
    for (String property : otherProperties) {
      properties.add(property);
    }
    return properties;
  }

  /**
   * Returns an initial set of mapping for the ANDA fields to Solr
   *
   * @return the FieldMappingConfig
   */
  @Override
  public FieldMappingConfig getInitialFieldMapping() {
    // The mapping returned does not depend on this type. The call only fails fast if required
    // values are null.
    ensureNonNullReturnValues();
    return new FieldMappingsAndaDefaultSupplier().getInitialFieldMapping();
  }

  /**
   * Retrieve the properties grouped under "Link Discovery"
   * @return an array of property names
   */
  protected String[] getLinkDiscoveryProps(){
    return new String[] {
      "restrictToTreeAllowSubdomains",
      "restrictToTreeUseHostAndPath",
      "restrictToTreeIgnoredHostPrefixes"
    };
  }

  /**
   * Retrieve the properties grouped under "Limit Documents"
   * @return an array of property names
   */
  protected String[] getLimitDocumentsProps(){
    return new String[] {
      "restrictToTree",
      "depth",
      "maxItems",
      "includeExtensions",
      "includeRegexes",
      "excludeExtensions",
      "excludeRegexes",
      "delete",
      "deleteErrorsAfter"
    };
  }

  /**
   * Retrieve the properties grouped under "Crawl Performance"
   * @return an array of property names
   */
  protected String[] getCrawlPerformanceProps(){
    return new String[]{
      "chunkSize",
      "fetchThreads",
      "fetchDelayMS",
      "fetchDelayMSPerHost",
      "emitThreads",
      "retryEmit",
      "failFastOnStartLinkFailure"
    };
  }

  /**
   * Retrieve the properties grouped under "Dedupe"
   * @return an array of property names
   */
  protected String[] getDedupeProps(){
    return new String[]{
      "dedupe",
      "dedupeSaveSignature",
      "dedupeField",
      "dedupeScript"
    };
  }

  /**
   * Retrieve the properties grouped under "Recrawl Rules"
   * @return an array of property names
   */
  protected String[] getRecrawlRulesProps(){
    return new String[] {
      "refreshAll",
      "refreshStartLinks",
      "refreshErrors",
      "refreshOlderThan",
      "refreshIDPrefixes",
      "refreshIDRegexes",
      "refreshScript",
      "forceRefresh",
      "forceRefreshClearSignatures",
      "batch_incremental_crawling"
    };
  }

  /**
   * Retrieve the properties grouped under "Crawl History"
   * @return an array of property names
   */
  protected String[] getCrawlHistoryProps(){
    return new String[]{
        "retainOutlinks",
        "aliasExpiration",
        CRAWLDB_TYPE_PROP,
        INDEX_CRAWLDB_TO_SOLR_PROP,
        "reevaluateCrawlDBOnStart"
    };
  }

  /**
   * Retrieve the properties grouped under "Security Trimming"
   * @return an array of property names
   */
  protected String[] getSecurityTrimmingProps(){
    return new String[]{
        "enable_security_trimming"
    };
  }

  /**
   * Retrieve other Properties that this Connector uses
   * @return a list of properties
   */
  protected List<String> getOtherProperties(){
    return new ArrayList<String>() {{
      add("rewriteLinkScript");
      add("diagnosticMode");
      add("legalURISchemes");
      add("trackEmbeddedIDs");
    }};
  }

  /**
   * Initialize all the configuration properties of this connector
   * @throws PropertyException in case of errors while fetching the properties
   */
  protected void initConfiguration() throws PropertyException {
    // A LinkedHashMap keeps the group order that getAndaPropertyNames relies on.
    allGroups  =  new LinkedHashMap<String, String[]>() {{
      put("Link Discovery", getLinkDiscoveryProps());
      put("Limit Documents", getLimitDocumentsProps());
      put("Crawl Performance", getCrawlPerformanceProps());
      put(GLOBAL_DEDUPE_GROUP, getDedupeProps());
      put(GLOBAL_RECRAWL_RULES_GROUP, getRecrawlRulesProps());
      put("Crawl History", getCrawlHistoryProps());
    }};

    // The security group is appended last, and only when trimming is enabled.
    if(this.enableSecurityTrimming()) {
      allGroups.put("Security Trimming", getSecurityTrimmingProps());
    }

    globalStaticProperties = getGlobalStaticProperties();
    // Arrays.asList gives a fixed-size list backed by the returned array.
    fetcherProperties = Arrays.asList(getFetcherProperties());
    fetcherPropertyGroups = getFetcherPropertyGroups();
    fetcherStaticProperties = getFetcherStaticProperties();
    globalMainProperties = getGlobalMainProperties();
    otherProperties = getOtherProperties();
  }

  /**
   * Currently not used for Anda since there is a fixed set of properties
   * that are defined in this connector.
   */
  protected final void addConnectorSpecificSchema(){}

  /**
   * PropertyException is wrapped in an unchecked exception, so a failure here fails the
   * constructor.
   */
  private void addExtraProperties() {
    try{
      initConfiguration();
      ensureNonNullReturnValues();
    } catch (PropertyException e){
      throw new RuntimeException("Failed to retrieve configuration properties or property defaults",e);
    }
  }

  /**
   * Validate that the specified start-link is legitimate
   * @param startLink the start-link
   * @param errors the errors list
   * @return the start-link if valid, otherwise empty-string
   */
  protected String validateStartLink(String startLink, final List<ValidationError> errors) {

      // Only a syntax error falls through to the file check. Most plain strings parse as relative
      // URIs and are accepted as they are, e.g. a path with a backslash is checked as a file.
      try {
        new URI(startLink);
      } catch (URISyntaxException e) {
        // not a valid URL; check if it's valid file then
        if (!new File(startLink).exists()) {
          errors.add(new ValidationError("startLinks", startLink,
            String.format("Invalid StartLink: '%s'. Must be a valid URL or a file.", startLink), e));
          return "";
        }
      }

    return startLink;
  }

  @Override
  public List<ValidationError> validate(DataSource ds) {

    // call the parent implementation first
    final List<ValidationError> errors = super.validate(ds);
    // Errors from the parent are returned without running the checks below.
    if (!errors.isEmpty()) {
      return errors;
    }

    // Prune start-links
    List<String> startLinks = (List<String>)ds.getProperty("startLinks");
    if (startLinks != null) {
      List<String> cleanStartLinks = startLinks.stream()
          .filter(startLink -> startLink != null)
          .map(String::trim)
          .map(startLink -> validateStartLink(startLink, errors))
          .collect(Collectors.toList());
      // Returning here means an invalid link, replaced by "", never reaches the data-source.
      if (!errors.isEmpty()) {
        return errors;
      }

      // If every entry was null, the original property is left unchanged.
      if (!cleanStartLinks.isEmpty()) {
        ds.setProperty("startLinks", cleanStartLinks);
      }
    }

    // create crawl config and validate all
    try {
      AndaUtils.initConfig(ds, this).validateAllConfig();
    } catch (CrawlConfigException configException) {
      // The TreeMap sorts errors by property name, so their order is stable.
      final Map<String, String> errorMap = new TreeMap<>(configException.getPropertyToMessageMap());

      // Prefix property name if necessary
      Map<String, String> prefixedErrorMap = new HashMap<>();
      Iterator<Map.Entry<String, String>> itr = errorMap.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry<String, String> e = itr.next();
        String property = e.getKey();
        String error = e.getValue();

        // Use the "f." or "f.fs." prefixed name if only that one is set on the data-source
        if (!ds.getProperties().containsKey(property)) {
          if (ds.getProperties().containsKey(FETCHER_PREFIX + property)) {
            prefixedErrorMap.put(FETCHER_PREFIX + property, error);
            // Entries are removed through the iterator, and the renamed ones are collected apart,
            // to avoid modifying the map while iterating it.
            itr.remove();
          } else if (ds.getProperties().containsKey(FETCHER_FS_PREFIX + property)) {
            prefixedErrorMap.put(FETCHER_FS_PREFIX + property, error);
            itr.remove();
          }
        }
      }
      errorMap.putAll(prefixedErrorMap);

      // Create list of errors
      for (Map.Entry<String, String> errorEntry : errorMap.entrySet()) {
        String property = errorEntry.getKey();
        // Errors on these two properties are never reported.
        if (property.equals("directory") || property.equals("f.credentialsFile")) continue;
        Object value = ds.getProperty(property);
        String error = errorEntry.getValue();

        // The same cause is attached to every error from this exception.
        if (null != configException.getCause()) { // captures exceptions to log for easier debugging
          errors.add(new ValidationError(property, value, error, configException.getCause()));
          LOG.debug("Validation error: {} - {}", error, configException.getCause());
          LOG.info("Validation error: {}", error);
        } else {
          errors.add(new ValidationError(property, value, error));
        }
      }

    } catch (ComponentInitException initException) {
      errors.add(new ValidationError("validation", "", "Configuration initialization error", initException));
      LOG.info("Configuration initialization error {}", initException.getMessage());
      LOG.debug("Configuration initialization error {}", initException);
    }


    return errors;
  }

  /**
   * Sanity checks on method return values to make sure they are not null
   */
  private void ensureNonNullReturnValues() {

    // The abstract getFetcherClass is called here, so it runs during construction too.
    if(null == getFetcherClass()) {
      throw new RuntimeException("Null fetcher class");
    }

    if(null==fetcherProperties) {
      throw new RuntimeException("Null fetcher properties");
    }

    if(null==globalStaticProperties) {
      throw new RuntimeException("Null global static-properties");
    }

    if(null==fetcherPropertyGroups) {
      throw new RuntimeException("Null fetcher property-groups");
    }

    if(null==fetcherStaticProperties) {
      throw new RuntimeException("Null fetcher static-properties");
    }
  }

  @Override
  public DataSource suggestDSConfig(String input, String dataSourceType) {
    // The data-source ID is "lucid." followed by the type, with the input as its only start-link.
    DataSource dataSource = new DataSource(dataSourceType,"lucid."+dataSourceType, getSchema());
    dataSource.setProperty("startLinks", Arrays.asList(new String[] {input}));
    return dataSource;
  }
}
