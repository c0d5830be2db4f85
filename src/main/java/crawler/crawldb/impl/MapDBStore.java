/*
 * Keeps all named maps in one transactional MapDB file, directory/data, with each map created as a
 * counted hash map inside that one DB. Most methods first require an open store through
 * StoreUtils.ensureOpened, while open requires the store to be unopened. removeMap empties a named
 * map and compacts the file instead of dropping the map, and makeNewMap reopens the emptied map
 * under the same name. persist and close commit the one DB; close also compacts and closes it.
 * main is a command-line tool: "read" prints the known maps, "loadtest" fills a temporary store,
 * and "check" times iteration over the candidates map.
 */
package crawler.crawldb.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;

import crawler.common.ComponentInitException;
import crawler.common.CrawlItem;
import crawler.common.DeleteItem;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.crawldb.Store;
import crawler.crawldb.StoreException;
import crawler.crawldb.StoreUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;
import org.mapdb.serializer.GroupSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crawl database store that keeps all maps in a single MapDB file.
 */
public class MapDBStore implements Store {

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
   * The opened database or null
   */
  protected DB db;

  /**
   * Open flag
   */
  private volatile boolean opened;

  @Override
  public void init(CrawlConfig.View config) throws ComponentInitException {
    directory = config.getString("directory");
  }

  @Override
  public synchronized void open() throws StoreException {
    // Ensure we are closed
    StoreUtils.ensureUnopened(this);
    // Both overloads check for an unopened store; the repeated check passes because this thread
    // already holds the lock and the flag is still false.
    open(this.directory);
  }

  @Override
  public synchronized void open(String path) throws StoreException {
    // Ensure we are closed
    StoreUtils.ensureUnopened(this);

    File dir = new File(path);
    if (!dir.exists() && !dir.mkdirs()) {
      throw new StoreException("Unable to create the crawldb directory: " + path);
    }

    File dataFile = new File(dir, "data");
    // The message is only logged for an existing file; otherwise make() creates a new one.
    if (dataFile.exists()) {
      LOG.info("Reading crawldb at {}...", dataFile.getAbsolutePath());
    }

    // With transactionEnable, changes reach the file only on commit, which persist, close and the
    // tool's periodic persist calls perform.
    this.db = DBMaker.fileDB(dataFile)
                .closeOnJvmShutdown()
                .fileChannelEnable()
                .transactionEnable()
                .make();
    opened = true;
  }


  @Override
  public boolean isOpen() {
    return opened;
  }


  @Override
  public synchronized Set<String> getMapNames() throws StoreException {
    StoreUtils.ensureOpened(this);
    // getAll returns every named object in the catalog; it is copied into a new set so the info
    // map can be left out.
    Set<String> mapNames = new HashSet<>(db.getAll().keySet());
    mapNames.remove(INFO_MAP_KEY);
    return mapNames;
  }

  @Override
  public synchronized ConcurrentMap<String, Object> getInfoMap() throws StoreException {
    StoreUtils.ensureOpened(this);
    // Passes no serializers; the map is read back by name alone.
    return getMap(INFO_MAP_KEY, null, null);
  }

  @Override
  public synchronized ConcurrentMap<String, Object> putInfoMap(Map<String, Object> newInfoMap)
      throws StoreException {
    StoreUtils.ensureOpened(this);
    if (null == newInfoMap) {
      // A null argument empties the info map.
      removeMap(INFO_MAP_KEY);
      return null;
    }

    // makeNewMap empties any existing info map first, so the result holds only newInfoMap's
    // entries.
    ConcurrentMap<String, Object> m =
        makeNewMap(INFO_MAP_KEY, null, null);
       m.putAll(newInfoMap);
    return m;
  }

  @Override
  public synchronized boolean hasMap(String name) throws StoreException {
    StoreUtils.ensureOpened(this);
    // Stays true after removeMap, since a removed map is emptied rather than dropped.
    return db.exists(name);
  }

  @Override
  public <K, V> ConcurrentMap<K,V> makeNewMap(String name, GroupSerializer keySerializer, GroupSerializer valueSerializer) throws StoreException {
    StoreUtils.ensureOpened(this);

    // An existing map is emptied first, and createOrOpen below then opens that same, now empty,
    // map.
    if (db.exists(name)) {
      removeMap(name);
    }

    return (ConcurrentMap<K, V>) db.hashMap(name).counterEnable().createOrOpen();
  }

  @Override
  public <K,V> ConcurrentMap<K,V> makeNewMapFrom(String name, GroupSerializer keySerializer, GroupSerializer valueSerializer, HTreeMap<K, V> data)throws StoreException {
    // Copies entry by entry into a fresh hash map; this store has no bulk sink path.
    ConcurrentMap<K,V> map = makeNewMap(name, keySerializer, valueSerializer);
    for (Map.Entry<K,V> entry : data.entrySet()) {
      map.put(entry.getKey(), entry.getValue());
    }
    return map;
  }

  @Override
  public <K,V> ConcurrentMap<K,V> makeNewMapFrom(String name, GroupSerializer keySerializer, GroupSerializer valueSerializer, TreeMap<K, V> data)throws StoreException {
    ConcurrentMap<K,V> map = makeNewMap(name, keySerializer, valueSerializer);
    for (Map.Entry<K,V> entry : data.entrySet()) {
      map.put(entry.getKey(), entry.getValue());
    }
    return map;
  }

  @Override
  public <K, V> DB.TreeMapSink<K, V> createSink(String name, GroupSerializer keySerializer, GroupSerializer valueSerializer) throws StoreException {
    // Sinks are not supported in this store; makeNewMapFrom copies entries instead.
    throw new UnsupportedOperationException();
  }

  @Override
  public <K, V> void loadSink(String name, DB.TreeMapSink<K, V> sink) throws StoreException {
    throw new UnsupportedOperationException();
  }

  @Override
  public <K, V> ConcurrentMap<K,V> getMap(String name, GroupSerializer keySerializer, GroupSerializer valueSerializer) throws StoreException {
    StoreUtils.ensureOpened(this);
    // The cast is unchecked, so K and V are whatever the caller asks for and the stored entries
    // are not checked against them.
    return (ConcurrentMap<K, V>) db.<Object> get(name);
  }

  @Override
  public synchronized void removeMap(String name) throws StoreException {
    StoreUtils.ensureOpened(this);
    // MapDB can't delete a named map: it is emptied, and makeNewMap opens it empty
    if (db.exists(name)) {
      db.<Map<?, ?>> get(name).clear();
    }
    // Compaction runs on every call, even when the name did not exist.
    db.getStore().compact();
  }

  @Override
  public synchronized void persist() throws StoreException {
    StoreUtils.ensureOpened(this);
    db.commit();
  }

  @Override
  public synchronized void close() throws StoreException {
    StoreUtils.ensureOpened(this);
    // The flag is cleared before committing, so the store counts as closed even when the commit or
    // compaction fails.
    opened = false;

    try {
      LOG.info("Committing the file changes to the crawldb...");
      db.commit();
      LOG.info("Compacting the crawl db...");
      db.getStore().compact();
    } catch (Throwable t) {
      // Any failure from commit or compaction, including Errors, is wrapped in a StoreException.
      throw new StoreException("Failed to properly close crawl db - " + t.getMessage(), t);
    } finally {
      LOG.info("Closing the crawl db...");
      // The DB is closed in finally, whether or not commit and compaction succeeded.
      db.close();
    }

    LOG.info("Closed the crawldb");

  }

  @Override
  public String getStorePath() {
    return directory;
  }


  @Override
  public String toString() {
    try {
      // When the store is closed, ensureOpened's StoreException is logged and the default Object
      // string is returned.
      StoreUtils.ensureOpened(this);
      return StoreUtils.storeToString(this);
    } catch (StoreException e) {
      LOG.warn("Failed to retrieve Store info", e);
    }
    return super.toString();
  }

  @Override
  public void validateConfig(CrawlConfig.View testConfig)
      throws CrawlConfigException {
    File dir = new File(testConfig.getString("directory"));
    // Tries to create the directory and ignores the result; the existence check below reports
    // whether it worked.
    dir.mkdirs();
    if (!dir.exists()) {
      throw new CrawlConfigException("directory", "Could not create CrawlDB directory: "
          + dir.getAbsolutePath());
    }
    if (!dir.isDirectory()) {
      throw new CrawlConfigException("directory", "Non-directory specified: "
          + dir.getAbsolutePath());
    }
  }

  @Override
  public synchronized void shutdown() {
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

  public static void main(String[] args) throws Exception {

    // args[0] picks the action and args[1] is the crawldb folder.
    String action = args[0];
    if ("read".equals(action) ) {
      String mapDBFolder = args[1];
      File crawlDbFile = new File(mapDBFolder + File.separator+ "data");
      // Opens the file without transactions, only to read and print its maps.
      DB db = DBMaker.fileDB(crawlDbFile).make();
      db.getAllNames().forEach(mapName -> {
        switch (mapName) {
          // Each map name is matched by string; names not listed fall to the default case and are
          // skipped.
          case "DELETED_MAP":
            HTreeMap<String,DeleteItem> deletedItemHTreeMap = db.hashMap(mapName, Serializer.STRING, Serializer.JAVA).createOrOpen();
            System.out.println(crawlDbFile.getAbsolutePath() + " " + mapName + " = " + deletedItemHTreeMap.size());
            for (DeleteItem deleteItem: deletedItemHTreeMap.values()) {
              System.out.println(deleteItem);
            }
            break;
          // CANDIDATES_MAP and ERRORS_MAP fall through to FINISHED_MAP and are read the same way,
          // as string-keyed CrawlItem maps.
          case "CANDIDATES_MAP":

          case "ERRORS_MAP":

          case "FINISHED_MAP":
            HTreeMap<String,CrawlItem> crawlItemHTreeMap = db.hashMap(mapName, Serializer.STRING, Serializer.JAVA).createOrOpen();
            System.out.println(crawlDbFile.getAbsolutePath() + " " + mapName + " = " + crawlItemHTreeMap.size());
            for (CrawlItem ci: crawlItemHTreeMap.values()) {
              System.out.println(ci);
            }
            break;
          default:
            break;
        }
      });
      db.close();
    } else if ("loadtest".equals(action)) {
      final File crawlDbDir = new File (args[1]);
      // mkdir creates only the last path element, so the parent folder must already exist.
      crawlDbDir.mkdir();
      try {
        MapDBStore mapDBStore = new MapDBStore();
        mapDBStore.setDirectory(crawlDbDir.getAbsolutePath());
        mapDBStore.open();
        try {
          ConcurrentMap<String, CrawlItem> candidateItemsMap = mapDBStore.makeNewMap("CandidatesMap", null, null);
          // args[2] is the number of items and args[3] the commit interval.
          int candidateItemsSize = Integer.parseInt(args[2]);
          long commitAfterItems = Long.parseLong(args[3]);
          for (int i = 0; i < candidateItemsSize; i++) {
            // Commits whenever i is a multiple of the interval, including i = 0: 25 items with
            // interval 10 commit at 0, 10 and 20, and close commits the rest. An interval of 0
            // makes the modulo throw ArithmeticException.
            if (i % commitAfterItems == 0) {
              mapDBStore.persist();
              System.out.format("On item %d\n", i);
            }
            CrawlItem ci = new CrawlItem("item_" + i, null);
            ci.setBatchID(i);
            candidateItemsMap.put(ci.getID(), ci);
          }
        } finally {
          mapDBStore.close();
        }
      } finally {
        try {
          // The test folder is deleted afterwards even when the load fails, so loadtest leaves
          // nothing on disk.
          FileUtils.deleteDirectory(crawlDbDir);
        } catch (IOException e) {
          LOG.error("Could not delete crawlDB", crawlDbDir);
        }
      }

    } else if ("check".equals(action)) {
      final File crawlDbDir = new File (args[1]);
      MapDBStore mapDBStore = new MapDBStore();
      mapDBStore.setDirectory(crawlDbDir.getAbsolutePath());
      mapDBStore.open();
      System.out.println("Opened mapdb " + crawlDbDir.getAbsolutePath());
      try {
        ConcurrentMap<String, CrawlItem> candidateItemsMap = mapDBStore.getMap("CANDIDATES_MAP", null, null);
        // Exits with status 1 when getMap returns null for the candidates map.
        if (candidateItemsMap == null) {
          System.err.println("No candidates map.");
          System.exit (1);
        }
        int candidateItemsMapIdx = 0;
        long candidateItemsMapSize = candidateItemsMap.size();
        System.out.println("candidateItemsMapSize = "+candidateItemsMapSize);
        Stopwatch stopwatch = Stopwatch.createStarted();
        for (CrawlItem ci: candidateItemsMap.values()) {
          // The index is tested before it is incremented, so lines print for items 0, 10000 and so
          // on, each showing the index plus one: 1, 10001.
          if (candidateItemsMapIdx++ % 10000 == 0) {
            System.out.format("Iterating candidate item %s out of %s\n", candidateItemsMapIdx, candidateItemsMapSize);
          }
        }
        System.out.format("Took %s seconds to parse map", stopwatch.elapsed(TimeUnit.SECONDS));
      } finally {
        mapDBStore.close();
      }

    }
  }

}
