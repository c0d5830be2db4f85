/*
 * Keeps each named map as a MapDB B-tree map in its own file, at directory/name/data, with one
 * transactional DB per table. open() scans the root directory and registers each subdirectory as a
 * table entry with no DB opened yet. getMap opens that entry's file on first access, using the
 * serializers passed on that call. makeNewMap, makeNewMapFrom and createSink each remove any
 * existing table and clear its files, then create a fresh DB. persist and close commit every
 * loaded DB, and a sink from createSink must be handed to loadSink under the same name to build
 * and commit its map.
 */
package crawler.crawldb.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.crawldb.Store;
import crawler.crawldb.StoreException;
import crawler.crawldb.StoreUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;
import org.mapdb.serializer.GroupSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crawl database store that keeps each map in its own MapDB file, in a sub-directory named after the map.
 */
public class MapDBMultiFileStore implements Store {

  /**
   * Logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(MapDBStore.class);

  /**
   * Root directory for crawldb database files
   */
  @Property(type = Property.Type.STRING,defaultValue = ".", desc = "Crawldb directory")
  public final static String DIRECTORY_PROP = "directory";

  /**
   * Name of the info map, hidden from the map names
   */
  private static final String INFO_MAP_KEY = "infoMap";

  /**
   * Root directory for crawldb database files
   */
  private String directory;

  /**
   * The tables of the store, by name
   */
  protected Map<String, MapDBTable> dbs;

  /**
   * Per-table handles: the table directory, its DB and its map. An entry whose db is null is a
   * table found by open() but not loaded yet, which is why getMap, removeMap, persist and close
   * all test db for null.
   */
  static class MapDBTable<K,V> {
    File file;
    DB db;
    BTreeMap<K,V> treeMap;
  }

  /**
   * Open flag
   */
  private volatile boolean opened;

  @Override
  public void init(CrawlConfig.View config) throws ComponentInitException {
    directory = config.getString("directory");
  }

  /**
   * Sets the root directory directly instead of reading it from a config view.
   */
  public void init(String directory) throws ComponentInitException {
    this.directory = directory;
  }

  @Override
  public synchronized void open() throws StoreException {
    File dir = new File(directory);
    // The root directory is created when missing, so a new path yields an empty store rather than
    // an error.
    if (!dir.exists() && !dir.mkdirs()) {
      throw new StoreException("Unable to create the crawldb directory: " + directory);
    }

    LOG.debug("Opening MapDB Store fresh - loading from folder={}", dir.getAbsolutePath());
    // Each open rebuilds dbs from disk, so entries from any earlier open are replaced by bare,
    // unloaded entries.
    dbs = Maps.newHashMap();
    for (File nextDir : dir.listFiles()) {
      // Only directories count as tables, skipping one named "mapdb" and any whose name ends in
      // ".txt" in any case: a "FINISHED_MAP" folder is registered, a "notes.TXT" folder is not.
      if (nextDir.isDirectory() && !nextDir.getName().equals("mapdb")&& !nextDir.getName().toLowerCase().endsWith(".txt")) {
        LOG.debug("Found MapDB path={}", nextDir.getName());
        dbs.put(nextDir.getName(), new MapDBTable<>());
      }
    }
    LOG.debug("Initialized the db table store. Table names: {}", dbs.keySet());
    opened = true;
  }

  @Override
  public synchronized void open(String path) throws StoreException {
    directory = path;
    open();
  }

  @Override
  public boolean isOpen() {
    return opened;
  }


  @Override
  public synchronized Set<String> getMapNames() throws StoreException {
    // Works on a copy, so hiding the info map does not remove it from dbs.
    Set<String> mapNames = Sets.newHashSet(dbs.keySet());
    mapNames.remove(INFO_MAP_KEY);
    return mapNames;
  }

  @Override
  public synchronized ConcurrentMap<String, Object> getInfoMap() throws StoreException {
    try {
      // Keys are strings and values use Java serialization. When no info table exists, getMap
      // returns null and so does this method.
      return getMap(INFO_MAP_KEY, Serializer.STRING, SERIALIZER_JAVA);
    } catch (Exception e) {
      throw new StoreException("Failed to open the info map", e);
    }
  }

  @Override
  public synchronized ConcurrentMap<String, Object> putInfoMap(Map<String, Object> newInfoMap)
      throws StoreException {
    // A null argument deletes the info table and its directory.
    if (null == newInfoMap) {
      removeMap(INFO_MAP_KEY);
      return null;
    }

    // makeNewMap drops any previous info table first, so the result holds only newInfoMap's
    // entries, replacing rather than merging.
    ConcurrentMap<String, Object> m =
        makeNewMap(INFO_MAP_KEY, Serializer.STRING, SERIALIZER_JAVA);
    m.putAll(newInfoMap);
    return m;
  }

  @Override
  public synchronized boolean hasMap(String name) throws StoreException {
    // True for tables found on open even before their file has been loaded.
    return dbs.containsKey(name);
  }

  @Override
  public synchronized <K, V> ConcurrentMap<K,V> makeNewMap(String name, GroupSerializer keySerializer, GroupSerializer valueSerializer) throws StoreException {
    // Closes and deletes the old table under this name, if any, so the new map starts empty.
    removeMap(name);

    MapDBTable<K,V> table = new MapDBTable<>();

    table.file = createTableDirectoryIfNeeded(name, true);

    // Data goes to a file named "data" inside the table directory. With transactions enabled,
    // writes become durable only when persist, close, removeMap or a bulk load commits.
    table.db = DBMaker.fileDB(new File(table.file, "data")).closeOnJvmShutdown().allocateStartSize(1024).transactionEnable().make();

    // counterEnable keeps an entry count so size() is read from the counter; the map inside the
    // file carries the table's name.
    table.treeMap = table.db.treeMap(name, keySerializer, valueSerializer).counterEnable().createOrOpen();

    dbs.put(name, table);
    LOG.debug("Added new map {}. Now there are tables: {}", name, dbs.keySet());
    return table.treeMap;
  }

  @Override
  public synchronized <K, V> ConcurrentMap<K,V> getMap(String name, GroupSerializer keySerializer, GroupSerializer valueSerializer) throws StoreException {

    MapDBTable<K,V> table = new MapDBTable<>();
    // Unknown names give null; this method never creates a table.
    if (!dbs.containsKey(name)) {
      return null;
    }
    // tables found on open are loaded lazily on first access
    if (dbs.get(name).db == null) {
      // clean is false here so the existing data file is kept and reopened. The serializers given
      // on this first access are the ones the map is opened with; later calls return the cached
      // map whatever serializers they pass.
      table.file = createTableDirectoryIfNeeded(name, false);

      table.db = DBMaker.fileDB(new File(table.file, "data")).closeOnJvmShutdown().allocateStartSize(1024).transactionEnable().make();

      table.treeMap = table.db.treeMap(name, keySerializer, valueSerializer).counterEnable().createOrOpen();

      dbs.put(name, table);
    }
    return dbs.get(name).treeMap;
  }

  @Override
  public synchronized void removeMap(String name) throws StoreException {
    // Commits and closes the table's DB before its directory is deleted.
    if (dbs.containsKey(name) && dbs.get(name).db != null && !dbs.get(name).db.isClosed()) {
        LOG.info("Closing crawlDB table {} prior to removing map", name);
        dbs.get(name).db.commit();
        dbs.get(name).db.close();
    }

    // The entry and its directory are removed even when the name was never registered;
    // deleteQuietly does not throw on a missing folder.
    dbs.remove(name);
    FileUtils.deleteQuietly(new File(directory, name));
    LOG.info("Deleted CrawlDB table {} (folder \"{}\")", name, new File(directory, name).getAbsolutePath());

  }

  @Override
  public synchronized void persist() throws StoreException {
    Stopwatch stopwatch = Stopwatch.createStarted();
    // Each table has its own DB, so commits run in parallel. Entries that were never loaded or are
    // already closed are skipped.
    dbs.entrySet().parallelStream().forEach(entry -> {
      if (entry.getValue().db != null && !entry.getValue().db.isClosed()) {
        LOG.info("Commiting the {} crawl database table...", entry.getKey());
        entry.getValue().db.commit();
      }
    });
    LOG.info("Commit to the crawl database tables {} completed in {} ms",
        dbs.keySet(),
        stopwatch.elapsed(TimeUnit.MILLISECONDS));

  }

  @Override
  public synchronized void close() throws StoreException {
    LOG.debug("Beginning CrawlDB close process - persisting CrawlDB...");
    // Commits every table, then commits again table by table just before closing each DB.
    persist();
    opened = false;

    LOG.debug("CrawlDB close process persist completed. Closing CrawlDB tables...");
    // Entries stay in dbs holding closed DBs, which persist and removeMap later skip through their
    // isClosed checks.
    dbs.entrySet().stream().forEach(entry ->{
      if (entry.getValue().db != null && !entry.getValue().db.isClosed()) {
        LOG.info("Closing crawlDB table {}", entry.getKey());
        // commit before closing
        entry.getValue().db.commit();
        entry.getValue().db.close();
      }
    });
  }

  @Override
  public String toString() {
    try {
      // Falls back to the default Object string when storeToString throws StoreException.
      return StoreUtils.storeToString(this);
    } catch (StoreException e) {
      LOG.warn("Failed to retrieve Store info", e);
    }
    return super.toString();
  }

  @Override
  public void validateConfig(CrawlConfig.View testConfig)
      throws CrawlConfigException {
    // Requires the directory to exist already, unlike open(), which creates it.
    File dir = new File(testConfig.getString("directory"));
    if (!dir.exists()) {
      throw new CrawlConfigException("directory", "Non-existent directory specified: "
          + dir.getAbsolutePath());
    }
    if (!dir.isDirectory()) {
      throw new CrawlConfigException("directory", "Non-directory specified: "
          + dir.getAbsolutePath());
    }
  }

  @Override
  public synchronized void shutdown() {
    // Closes only while opened is true, so a second shutdown does nothing.
    if (isOpen()) {
      try {
        close();
      } catch (StoreException e) {
        LOG.warn("Failed to close the crawldb", e);
      }
    }
  }

  @VisibleForTesting
  void setDirectory(String directory) {
    this.directory = directory;
  }

  @Override
  public <K, V> ConcurrentMap<K, V> makeNewMapFrom(String name, GroupSerializer keySerializer, GroupSerializer valueSerializer, HTreeMap<K, V> data) throws StoreException {

    removeMap(name);
    MapDBTable<K,V> table = new MapDBTable<>();
    table.file = createTableDirectoryIfNeeded(name, true);

    table.db = DBMaker.fileDB(new File(table.file, "data")).closeOnJvmShutdown().allocateStartSize(1024).transactionEnable().make();

    // createFromSink builds the B-tree in one pass from entries fed in ascending key order.
    DB.TreeMapSink<K, V> sink = table.db.treeMap(name).keySerializer(keySerializer)
        .valueSerializer(valueSerializer)
        .counterEnable().createFromSink();

    // the sink needs the keys in sorted order
    int idx=0;
    int count = data.size();
    // HTreeMap keys are unordered, so they are first collected into a TreeSet, which needs
    // Comparable keys and holds every key in memory: keys fed as "b", "a", "c" come out as "a",
    // "b", "c".
    TreeSet<K> sortedKeys = new TreeSet<>();
    for (K key: data.keySet()) {
      idx ++;
      // Progress is logged every 100,000 records: 250,000 entries log at 100,000 and 200,000.
      if (idx % 100000 == 0) {
        LOG.info("Sorting keys of map {} from existing data on record {} out of {}", name, idx, count);
      }
      sortedKeys.add(key);
    }
    idx = 0;
    for (K key: sortedKeys) {
      idx ++;
      if (idx % 100000 == 0) {
        LOG.info("Making new map {} from existing data on record {} out of {}", name, idx, count);
      }
      sink.put(key, data.get(key));
    }

    LOG.info("Committing the bulk import for table {}", name);
    // create() finishes the tree, and the commit makes the bulk load durable before the table is
    // registered.
    table.treeMap = sink.create();
    table.db.commit();

    dbs.put(name, table);
    return table.treeMap;
  }

  @Override
  public <K, V> ConcurrentMap<K, V> makeNewMapFrom(String name, GroupSerializer keySerializer, GroupSerializer valueSerializer, TreeMap<K, V> data) throws StoreException {

    removeMap(name);
    MapDBTable<K,V> table = new MapDBTable<>();

    table.file = createTableDirectoryIfNeeded(name, true);

    table.db = DBMaker.fileDB(new File(table.file, "data")).closeOnJvmShutdown().allocateStartSize(1024).cleanerHackEnable().transactionEnable().make();

    DB.TreeMapSink<K, V> sink = table.db.treeMap(name).keySerializer(keySerializer)
        .valueSerializer(valueSerializer)
        .counterEnable().createFromSink();

    int idx=0;
    int count = data.size();
    // A TreeMap's keys already iterate in ascending order, so they go straight to the sink with no
    // sorting step.
    for (K key: data.keySet()) {
      idx ++;
      if (idx % 100000 == 0) {
        LOG.info("Making new map {} from existing data on record {} out of {}", name, idx, count);
      }
      sink.put(key, data.get(key));
    }
    LOG.info("Committing the bulk import for table {}", name);
    table.treeMap = sink.create();
    table.db.commit();
    dbs.put(name, table);
    return table.treeMap;
  }

  @Override
  public <K, V> DB.TreeMapSink<K, V> createSink(String name, GroupSerializer keySerializer, GroupSerializer valueSerializer) throws StoreException {
    removeMap(name);
    MapDBTable<K,V> table = new MapDBTable<>();

    table.file = createTableDirectoryIfNeeded(name, true);

    table.db = DBMaker.fileDB(new File(table.file, "data")).closeOnJvmShutdown().allocateStartSize(1024).transactionEnable().make();

    DB.TreeMapSink<K,V>  sink = table.db.treeMap(name).keySerializer(keySerializer)
        .valueSerializer(valueSerializer)
        .counterEnable().createFromSink();

    // The table is registered with a null treeMap, so getMap returns null for this name until
    // loadSink runs.
    dbs.put(name, table);
    return sink;
  }

  @Override
  public<K,V> void loadSink(String name, DB.TreeMapSink<K,V>  sink) throws StoreException {
    // Looks the entry up directly, so the name must be the one given to createSink; the built map
    // is then committed.
    dbs.get(name).treeMap = sink.create();
    dbs.get(name).db.commit();
  }

  private File createTableDirectoryIfNeeded(String name, boolean clean) throws StoreException {

    File dbDir = new File(directory, name);
    // Cleaning deletes only regular files, including those in nested folders, and leaves the
    // folders in place. An IOException from the walk is logged, not thrown.
    if (clean) {
      try {
        if (dbDir != null && dbDir.exists()) {
          try (Stream<Path> walk = Files.walk(Paths.get(dbDir.getAbsolutePath()))) {
            walk.filter(path -> Files.isRegularFile(path))
                .map(Path::toFile)
                .forEach( f -> FileUtils.deleteQuietly(f));
          }
        }
      } catch (IOException e) {
        LOG.warn("Could not clear old dbFile "+dbDir.getAbsolutePath(), e);
      }
    }

    // mkdirs returns false when the folder already exists, so the log line appears only on
    // creation.
    if (dbDir.mkdirs()) {
      LOG.info("Created crawlDB directory {} for table {}", dbDir.getAbsolutePath(), name);
    }

    return dbDir;
  }

  @Override
  public String getStorePath() {
    return directory;
  }

}
