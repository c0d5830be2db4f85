package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.container.impl.FSCrawlerContainer;
import crawler.common.filesystem.FSFactory;
import crawler.common.filesystem.WriteableFS;
import crawler.common.filesystem.impl.LocalFS;
import crawler.common.filesystem.impl.RAMStoreLocalFS;
import crawler.crawldb.impl.MapDBMultiFileStore;
import crawler.crawldb.impl.MapDBStore;
import crawler.crawldb.impl.RAMStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for working with the Anda framework such as CrawlConfig initialization and path resolution.
 */
public class AndaUtils {
  private static final Logger LOG = LoggerFactory.getLogger(AndaUtils.class);

  // prefix of the internal Solr collection where the crawl db is indexed
  private static final String SOLR_CRAWLDB_COLLECTION_PREFIX = "crawldb_";

  public static final String ANDA_USER_AGENT_STRING = "Mozilla/5.0 (compatible; IxsaDex-Anda/4.0)";

  /**
   * Prefix for LW dump names.
   */
  public static final String LW_DUMP = "_lw_dump_";

  /**
   * Name for a full import.
   */
  public static final String FULL_IMPORT = LW_DUMP + "full_import";

  /**
   * Name for an incremental import.
   */
  public static final String INC_IMPORT = LW_DUMP + "incremental_import";

  /**
   * Initializes a CrawlConfig from the given job metadata.
   *
   * @param job the job to configure
   * @return the CrawlConfig for this job
   * @throws ConnectorException if an error occurs while initializing the config
   */
  public static CrawlConfig initConfig(ConnectorJob job) throws ConnectorException {
    CrawlConfig config;

    try {
      config = initConfig(job.getDataSource(),
        (AndaType)job.getConnector().getDataSourceTypes().get(job.getDataSource().getType()));
      config.set(config.getEmitterConfigKeys().get(0), ConnectorsEmitter.CONNECTOR_JOB, job);
    } catch (CrawlConfigException|ComponentInitException e) {
      throw new ConnectorException("Failed to initialize configuration", e);
    }

    try {
      config.validateAllConfig();
    } catch (CrawlConfigException e) {
      throw new ConnectorException("Configuration validation failure", e);
    }

    return config;
  }

  /**
   * Utility method to create a java object from a job payload
   *
   * @param ds the datasource definition
   * @param type the definition of the way the connector works
   * @return the configuration object for anda
   * @throws CrawlConfigException thrown on configuration setup failure
   * @throws ComponentInitException thrown if there's some kind of error constructing anda config
   */
  public static CrawlConfig initConfig(DataSource ds, AndaType type) throws CrawlConfigException, ComponentInitException {
    @SuppressWarnings("unchecked") ObjectType schema =  (ObjectType)type.getSchema().getProperties().get("properties");
    CrawlConfig config = new CrawlConfig(ds.getId(), schema);

    config.setCollectionId(ds.getCollection());
    config.setParserId(ds.getParserId());
    config.setPipelineId(ds.getPipeline());
    config.setConnectorType(ds.getType());

    config.setContainer(new FSCrawlerContainer((WriteableFS)FSFactory.getFS(LocalFS.class.getName(), null), config, getContainerPath(ds).getParentFile().getAbsolutePath()));
    config.setCrawlController(type.getCrawlControllerClassName());

    String crawlDBType = (String) ds.getProperty("crawlDBType");
    if (AndaType.CrawlDBType.IN_MEMORY.getType().equals(crawlDBType)) {
      config.setCrawlDBStore(RAMStore.class.getName());
      // in-memory crawl db, backed by a RAMStoreLocalFS
      config.setMap(config.getCrawlDBStoreConfigKey(), "fs",
        Collections.singletonMap("class", RAMStoreLocalFS.class.getName()));
      config.set(config.getCrawlDBStoreConfigKey(), "directory", getCrawlDBPath(ds).getAbsolutePath());
    } else {

      //default multiFileCrawlDB to false
      Boolean multiFileCrawlDB = (Boolean) ds.getProperty("multiTableCrawlDB", false);
      if (multiFileCrawlDB) {
        config.setCrawlDBStore(MapDBMultiFileStore.class.getName());
      } else {
        config.setCrawlDBStore(MapDBStore.class.getName());
      }

      config.set(config.getCrawlDBStoreConfigKey(), "directory", getCrawlDBPath(ds).getAbsolutePath());
    }

    // fetcher
    config.setFetcher(type.getFetcherClass().getName());

    // emitter
    config.setEmitters(ConnectorsEmitter.class.getName());

    Set<String> propNames = new HashSet<>(type.getAndaPropertyNames());
    Map<String, Object> staticProps = new HashMap<>(type.getGlobalStaticProperties());
    for (Map.Entry<String,Object> fsp : type.getFetcherStaticProperties().entrySet())
      staticProps.put("f."+fsp.getKey(), fsp.getValue());

    propNames.addAll(staticProps.keySet());

    Map<String, Object> fsConfigMap = new HashMap<>();
    for (String propName : propNames) {

      // get the value
      Object o = staticProps.containsKey(propName) ? staticProps.get(propName) : ds.getProperty(propName);

      if (null == o)
        continue;

      // some properties are meant to be arrays, so only convert to an array if they are supposed to be an array
      if (schema.getProperties().get(propName) instanceof ArrayType || o instanceof List)
        o = convert(o);

      if (propName.startsWith("f.fs.")) {
        propName = propName.substring("f.fs.".length());
        fsConfigMap.put(propName, o);
      } else if (propName.startsWith("f.")) {
        propName = propName.substring("f.".length());
        config.set(config.getFetcherConfigKey(), propName, o);
      } else {
        if (!propName.equals("crawlDBType") && !propName.equals("indexCrawlDBToSolr")) {
          config.set(config.getGlobalConfigKey(), propName, o);
        }
      }
    }

    if (!fsConfigMap.isEmpty())
      config.setMap(config.getFetcherConfigKey(), "fs", fsConfigMap);

    return config;
  }

  /**
   * Indicates if a DS has a SolrDB configured.
   * @param ds the DS.
   * @return {@code true} if a SolrDB is configured.
   */
  public static boolean hasSolrCrawlDB(DataSource ds){
    return (Boolean)ds.getProperty("indexCrawlDBToSolr", false);
  }

  /**
   * Retrieves the SolrCrawlDB name.
   * @param ds the DS.
   * @return the SolrDB collection that is storing the crawlDB data.
   */
  public static String getSolrCrawlDBCollectionName(DataSource ds){
    return  SOLR_CRAWLDB_COLLECTION_PREFIX + ds.getId();
  }

  /**
   * Utility method for generating the local path for the db based on DS
   *
   * @param ds the datasource to use to generate the path
   * @return a File instance pointing to where the local MapDB db will be created
   */
  public static File getCrawlDBPath(DataSource ds) {
    return new File(getBasePath(ds, "crawldb").getAbsolutePath()+File.separator+ds.getId());
  }

  /**
   * Utility method for generating the local path for the container/vfs based on DS
   *
   * @param ds the datasource to use to generate the path
   * @return a File instance pointing to where the local FSCrawlerContainer will store items in the VFS
   */
  public static File getContainerPath(DataSource ds) {
    return new File(getBasePath(ds, "container").getAbsolutePath()+File.separator+ds.getId());
  }

  /**
   * Utility method for generating a base path
   * @param ds the datasource to use to generate the path
   * @param parent the parent (e.g. crawldb, container) to denote which component this is a path for
   * @return a File instance pointing to a directory to use for the component
   */
  public static File getBasePath(DataSource ds, String parent) {
    return new File(ConnectorsConstants.CONNECTORS_DATA_DIR+File.separator+parent+File.separator+ds.getConnector());
  }

  /**
   * Converts the given object into an array for pass to CrawlConfig.
   * If the object is a list, convert it into an array, if it's a new line delimited string
   * break it apart, otherwise - return a single valued array
   *
   * @param value the value to convert
   * @return either a String array, or an array of Maps based on the value type
   */
  @SuppressWarnings("unchecked")
  private static Object[] convert(Object value) {

    List list;

    if (value instanceof List) {
      list = (List)value;
    } else {
      if (value.getClass().isArray()) {
        list = new ArrayList(Arrays.asList((Object[])value));
      } else {
        // list can now be an empty list, single entry, or a new line delimited list
        list = new ArrayList();

        if ((value instanceof String && value.toString().split("\\r?\\n") != null) && (value.toString().split("\\r?\\n").length > 1)) {
          String[] lines = value.toString().split("\\r?\\n");
          for (String line : lines) {
            if (!line.trim().isEmpty()) {
              list.add(line.trim());
            }
          }
        } else {
          list.add(value);
        }
      }
    }

    List<Object> result = new ArrayList();
    // if the list contains Maps, return a Map array since a String[] would fail the cast.
    // Otherwise, make everything a string - this is convention for our config
    boolean isMap = false;
    for (Object val : list) {

      if (val == null) {
        continue;
      } else if (val instanceof Map) {
        isMap = true;
        result.add(val);
      } else {
        result.add(String.valueOf(val));
      }
    }

    return isMap ? result.toArray(new Map[result.size()]) : result.toArray(new String[result.size()]);
  }
}
