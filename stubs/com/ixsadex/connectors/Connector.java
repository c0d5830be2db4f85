// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connector as the service holds it: the injector it was built by, its data-source types (found through
 * the services file of {@link DataSourceType}, keyed by their sub-category, the id a data source's type
 * names), the data sources it knows by id, and the checkpoint each data source's last job left.
 * Checkpoints are kept as JSON files under {@link ConnectorsConstants#CONNECTORS_DATA_DIR}/checkpoints.
 */
public abstract class Connector {

  private static final Logger LOG = LoggerFactory.getLogger(Connector.class);
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private Injector injector;
  private Map<String, DataSourceType> dataSourceTypes;
  private final Map<String, DataSource> dataSources = new ConcurrentHashMap<>();

  protected Connector() {
  }

  @Inject
  public void setInjector(Injector injector) {
    this.injector = injector;
  }

  public Injector getInjector() {
    return injector;
  }

  /** Called by the service once the connector is built. */
  public void init() {
    LOG.info("Data-source types of {}: {}", getClass().getSimpleName(), getDataSourceTypes().keySet());
  }

  public synchronized Map<String, DataSourceType> getDataSourceTypes() {
    if (dataSourceTypes == null) {
      Map<String, DataSourceType> types = new LinkedHashMap<>();
      for (DataSourceType type : ServiceLoader.load(DataSourceType.class, getClass().getClassLoader())) {
        types.put(type.getSubCategory(), type);
      }
      dataSourceTypes = Collections.unmodifiableMap(types);
    }
    return dataSourceTypes;
  }

  public void addDataSource(DataSource ds) {
    dataSources.put(ds.getId(), ds);
  }

  public DataSource getDataSource(String id) {
    return dataSources.get(id);
  }

  public void removeDataSource(String id) {
    dataSources.remove(id);
  }

  /** @return the checkpoint the last job of the data source left, or null when there is none */
  public Checkpoint getCheckpoint(String dsID) throws IOException {
    File f = checkpointFile(dsID);
    if (!f.exists()) {
      return null;
    }
    return new Checkpoint(MAPPER.readValue(f, new TypeReference<Map<String, Object>>() {}));
  }

  public void setCheckpoint(String dsID, Checkpoint checkpoint) throws IOException {
    File f = checkpointFile(dsID);
    f.getParentFile().mkdirs();
    MAPPER.writeValue(f, checkpoint.getParams());
  }

  /** Forgets what the jobs of the data source left: its checkpoint. */
  public void reset(String dsID) throws Exception {
    File f = checkpointFile(dsID);
    if (f.delete()) {
      LOG.info("Removed the checkpoint of data source '{}'", dsID);
    }
  }

  private static File checkpointFile(String dsID) {
    return new File(ConnectorsConstants.CONNECTORS_DATA_DIR + File.separator + "checkpoints", dsID + ".json");
  }
}
