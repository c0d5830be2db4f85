package crawler.crawldb.impl;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.CoverageIgnore;
import crawler.common.config.annotations.Property;
import crawler.common.config.annotations.PropertyMap;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSFactory;
import crawler.common.filesystem.StreamableFS;
import crawler.common.filesystem.WriteableFS;
import crawler.crawldb.Store;
import crawler.crawldb.StoreException;
import crawler.crawldb.StoreInUseException;
import crawler.crawldb.StoreUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.mapdb.DB;
import org.mapdb.HTreeMap;
import org.mapdb.serializer.GroupSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implementation of {@link Store} that stores the crawldb <em>purely</em> in
 * RAM. It can make use of a filesystem for persistence (and for retrieving a
 * previously stored crawldb), which is optional. The in-RAM data structures are
 * crash-vulnerable, therefore it's extremely important for this class'
 * {@link #close()} method to be invoked only after everything else that needs
 * to be saved has been successfully persisted. The catching of {@link #close()}
 * is important.
 * </p>
 *
 */
public class RAMStore implements Store {

    // --------------------------------------------- Static Fields / Constants

    private static final Logger LOG = LoggerFactory.getLogger(RAMStore.class);

    /**
     * <p>
     * Config key whose value is set to the &quot;filesystem&quot; configuration
     * sub-tree.
     * 
     */
    @PropertyMap(desc = "Filesystem")
    public static final String FS_PROP = "fs";

    /**
     * Resolved by the configured FS, both for listing existing crawldbs and for writing new ones.
     */
    @Property(type = Property.Type.STRING, defaultValue = ".", desc = "Crawldb directory")
    public static final String DIRECTORY_PROP = "directory";

    @Property(type = Property.Type.BOOLEAN, defaultValue = "true", desc = "Persist crawldb on close()?")
    public static final String PERSIST_ON_CLOSE_PROP = "persistOnClose";
    @Property(type = Property.Type.BOOLEAN, defaultValue = "true", desc = "Delete old crawldb files on close?")
    public static final String DELETE_OLD_CRAWLDBS_ON_CLOSE_PROP = "deleteOldCrawlDBsOnClose";

    /**
     * The info map lives in the same map table as named maps; a map created with this name
     * replaces it, and getMapNames() hides it.
     */
    private static final String INFO_MAP_KEY = "INFO_MAP";

    /**
     * File name format for the crawldb on-disk file (note:
     * {@link String#format()} is used to plug-in the last modified time-stamp
     * of the crawldb). The serialized crawldb is gzipped to reduce IO
     * transferred and storage space used.
     * 
     */
    private static final String CRAWLDB_FILE = "crawldb.%tQ.bin.gz";

    /**
     * File name format for the crawldb's lock file (note: {@link String#format}
     * is used to plug-in the last modified time-stamp of the crawldb). This is
     * used by the {@link #open(String)} method to (for the time being) check if
     * some other process is writing to the crawldb, and therefore it may be
     * unsafe to read it (give that some of its changes might be uncommitted).
     * 
     */
    private static final String CRAWLDB_LOCK_FILE = "crawldb.%tQ.lock";

    /**
     * Matched against the base name with the final extension already stripped, e.g.
     * "crawldb.42.bin.gz" is tested as "crawldb.42.bin" with extension "gz".
     */
    private static final Pattern CRAWLDB_BASE_FILENAME_MATCH = Pattern
            .compile("crawldb\\.[0-9]+\\.bin");
    /**
     * find() takes the first run of digits anywhere in the name, so "crawldb.42.bin.gz" yields 42.
     */
    private static final Pattern CRAWLDB_FILE_TIMESTAMP_CAPTURE = Pattern
            .compile("([0-9]+)");

    // ---------------------------------------------------------------- Fields

    private String directory;

    private boolean persistOnClose;

    private boolean deleteStaleCrawlDBsOnClose;

    private WriteableFS fs;

    /**
     * Mapping of map names to actual maps.
     */
    @SuppressWarnings("rawtypes")
    private Map<String, ConcurrentMap> maps;

    /**
     * isOpen() is not synchronized, so volatile makes a change made inside a synchronized method
     * visible to it.
     */
    private volatile boolean opened;

    // ------------------------------------------------------- Exposed Methods

    /**
     * <p>
     * Non-crawldb settings required by this class should be validated
     * separately; only crawldb-engine specific config properties should be
     * validated by this method, otherwise it could cause problems when multiple
     * validators that validate the same properties are in play!
     * </p>
     * <p>
     * {@inheritDoc}
     * </p>
     * 
     * @see {@link Property} for info about configuration properties
     */
    @Override
    public void init(CrawlConfig.View config) throws ComponentInitException {
        // Must be writeable because close() writes the crawldb and lock files.
        FS f = FSFactory.getFS(config, FS_PROP);
        if (!(f instanceof WriteableFS)) {
            throw new ComponentInitException(f.getClass().getName()
                    + " does not implement WriteableFS");
        }
        fs = (WriteableFS) f;

        directory = config.getString(RAMStore.DIRECTORY_PROP);
        persistOnClose = config.getBoolean(RAMStore.PERSIST_ON_CLOSE_PROP);
        deleteStaleCrawlDBsOnClose = config
                .getBoolean(RAMStore.DELETE_OLD_CRAWLDBS_ON_CLOSE_PROP);
    }

    /**
     * <p>
     * This method picks the crawldb that was persisted last and loads it.
     * </p>
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    public synchronized void open() throws StoreException {
        StoreUtils.ensureUnopened(this);

        try {
            String existingCrawlDBFileName = getExistingCrawlDBFileName();
            if (null != existingCrawlDBFileName) {
                open(existingCrawlDBFileName);
            } else {
                // No crawldb file in the directory means starting from an empty store.
                maps = new HashMap<String, ConcurrentMap>();
            }
        } catch (FSException e) {
            throw new StoreException("Failed to open the crawldb", e);
        }
        // Only reached on success; on any exception the store stays unopened.
        opened = true;
    }

    /**
     * <p>
     * This method opens the crawldb that lives at {@code crawlDBFilePath}, that
     * the path to it was probably supplied by a previous call to
     * {@link #close()}.
     * </p>
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    public synchronized void open(String crawlDBFilePath) throws StoreException {
        StoreUtils.ensureUnopened(this);

        if (null == crawlDBFilePath) {
            throw new StoreException("Null crawldb file-name");
        }

        try {
            if (!fs.exists(crawlDBFilePath)) {
                throw new StoreException(
                        "Non-existent crawldb requested: " + crawlDBFilePath);
            }

            // 0 means no digits were found. A file named with time-stamp 0 is therefore rejected
            // as well.
            long targetCrawlDBTimeStamp = 0l;
            try {
                Matcher crawlDBTimestampMatcher = CRAWLDB_FILE_TIMESTAMP_CAPTURE
                        .matcher(fs.getName(crawlDBFilePath));
                if (crawlDBTimestampMatcher.find()) {
                    targetCrawlDBTimeStamp = Long
                            .parseLong(crawlDBTimestampMatcher.group());
                }
            } catch (NumberFormatException e) {
                throw new StoreException(
                        "Mal-formatted crawldb file-name: " + crawlDBFilePath,
                        e);
            }

            if (0l == targetCrawlDBTimeStamp) {
                throw new StoreException(
                        "Mal-formatted crawldb file-name, no timestamp: "
                                + crawlDBFilePath);
            }

            // Check if there's a lock-file *for the same time-stamp* as this
            // crawldb; if it exists, we can't read this crawldb yet!
            if (fs.exists(fs.getParent(crawlDBFilePath)
                    + fs.getFileSeparator() + String.format(CRAWLDB_LOCK_FILE,
                            targetCrawlDBTimeStamp))) {
                throw new StoreInUseException(
                        "open() cannot be called right now, this crawldb is being written to by another process");
            }

            // The lock file above is looked up next to the requested file, not in the configured
            // directory.
            String absoluteCrawlDBFilePath = fs.getAbsolutePath(crawlDBFilePath);
            LOG.info("Deserializing crawldb at {}...", absoluteCrawlDBFilePath);
            // A StreamableFS is read as a stream; any other FS reads the whole compressed file
            // into a byte array first.
            if (fs instanceof StreamableFS) {
                doStreamingFSOpen(absoluteCrawlDBFilePath);
            } else {
                doFSOpen(absoluteCrawlDBFilePath);
            }

        } catch (IOException | ClassCastException | ClassNotFoundException e) {
            // ClassCastException covers a file whose top-level object is not a HashMap.
            throw new StoreException(
                    "Failed to initialize the serialized crawldb", e);
        }
        opened = true;
    }

    @Override
    public boolean isOpen() {
        return opened;
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     * 
     * @return a {@link Set} of {@link String}s, containing the names of all the
     *         maps in this {@link RAMStore}
     */
    @Override
    public synchronized Set<String> getMapNames() throws StoreException {
        StoreUtils.ensureOpened(this);

        // Returns a copy so callers cannot change the key set of the store.
        Set<String> mapNames = new HashSet<>(maps.keySet());
        mapNames.remove(INFO_MAP_KEY);
        return mapNames;
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    public synchronized ConcurrentMap<String, Object> getInfoMap()
            throws StoreException {
        StoreUtils.ensureOpened(this);

        // Returns null until an info map has been put or loaded.
        return getMap(INFO_MAP_KEY, null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized ConcurrentMap<String, Object> putInfoMap(
            Map<String, Object> newInfoMap) throws StoreException {
        StoreUtils.ensureOpened(this);

        // Null removes the info map entirely.
        if (null == newInfoMap) {
            maps.remove(INFO_MAP_KEY);
            return null;
        }

        // Replaces any existing info map; maps returned earlier are no longer part of the store.
        ConcurrentMap<String, Object> m = makeNewMap(INFO_MAP_KEY, null, null);
        m.putAll(newInfoMap);

        return m;
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    public synchronized boolean hasMap(String name) throws StoreException {
        StoreUtils.ensureOpened(this);

        return maps.containsKey(name);
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized <K, V> ConcurrentMap<K, V> makeNewMap(String name,
            GroupSerializer keySerializer, GroupSerializer valueSerializer)
            throws StoreException {
        StoreUtils.ensureOpened(this);

        // The serializers are ignored. ConcurrentHashMap rejects null keys and values. An existing
        // map with the same name is replaced, not merged.
        ConcurrentMap<K, V> newMap = new ConcurrentHashMap<K, V>();
        maps.put(name, newMap);

        return newMap;
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized <K, V> ConcurrentMap<K, V> getMap(String name,
            GroupSerializer keySerializer, GroupSerializer valueSerializer)
            throws StoreException {
        StoreUtils.ensureOpened(this);

        // Returns null when no map has this name.
        return (ConcurrentHashMap<K, V>) maps.get(name);
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    public synchronized void removeMap(String name) throws StoreException {
        StoreUtils.ensureOpened(this);

        maps.remove(name);
    }

    /**
     * <p>
     * This method does not make any sense for a crawldb with only an in-RAM
     * collections component.
     * </p>
     */
    @Override
    public synchronized void persist() throws StoreException {
        // Data reaches the filesystem only in close(), and only when persistOnClose is set.
        StoreUtils.ensureOpened(this);
        // no-op
    }

    /**
     * <p>
     * This method closes this crawldb; if persisting on close is enabled, the
     * crawldb is first serialized to the filesystem and, optionally, older
     * crawldb files are deleted.
     * </p>
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    public synchronized void close() throws StoreException {
        StoreUtils.ensureOpened(this);

        // The store is marked closed before anything is written, so if persisting throws, the
        // exception propagates with the store already closed, close() cannot be called again, and
        // the maps are left in memory.
        opened = false;
        LOG.info("Closing the crawldb...");

        if (persistOnClose) {
            try {
                // The data file and the lock file share this time-stamp, which is how open() finds
                // the lock that belongs to a given crawldb.
                long timestamp = System.currentTimeMillis();
                String crawlDBFilePath = directory + fs.getFileSeparator()
                        + String.format(CRAWLDB_FILE, timestamp);
                String crawlDBLockFilePath = directory + fs.getFileSeparator()
                        + String.format(CRAWLDB_LOCK_FILE, timestamp);

                // Create the lock file to signal that this crawldb is being
                // written
                fs.write(crawlDBLockFilePath, new byte[] { 1 }, true);

                // The lock file is only deleted after this write returns; if the write throws, the
                // lock stays behind and open() on this crawldb refuses it with
                // StoreInUseException.
                if (fs instanceof StreamableFS) {
                    doStreamingFSClose(crawlDBFilePath);
                } else {
                    doFSClose(crawlDBFilePath);
                }

                // All done - remove the lock file
                fs.delete(crawlDBLockFilePath);

                // Stale files are only removed once the new crawldb is fully written and unlocked,
                // so a failed write never costs the previous copy. Deletion failures are logged,
                // not thrown.
                if (deleteStaleCrawlDBsOnClose) {
                    List<String> deletedCrawlDBFiles = null;
                    try {
                        LOG.info("Deleting stale crawldb files...");
                        deletedCrawlDBFiles = deleteStaleCrawlDBs(timestamp);
                    } catch (FSException e) {
                        LOG.warn("Failed to delete all stale crawldbs", e);
                    }

                    // Null covers both an empty directory listing and a failed deletion, so after
                    // a warning this still logs that no stale files were found.
                    if (null == deletedCrawlDBFiles) {
                        LOG.info("No stale crawldb files found");
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Deleted ").append(deletedCrawlDBFiles.size())
                                .append(" stale crawldb file(s)");
                        if (deletedCrawlDBFiles.size() > 0) {
                            sb.append(": [");
                            for (String deletedCrawlDBFile : deletedCrawlDBFiles) {
                                sb.append(" ").append(deletedCrawlDBFile);
                            }
                            sb.append(" ]");
                        }
                        LOG.info(sb.toString());
                    }
                }
            } catch (IOException e) {
                throw new StoreException("Failed to close() the crawldb", e);
            }
        }
        // After this every StoreUtils.ensureOpened() check fails, so no method touches the null
        // maps. The filesystem stays open until shutdown().
        maps = null;
        LOG.info("Closed the crawldb");
    }

    @Override
    public void shutdown() {
        // fs is null if init() never ran.
        if (null != fs) {
            try {
                fs.close();
            } catch (FSException e) {
                LOG.warn("Failed to close the filesystem", e);
            }
        }
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    @CoverageIgnore
    public void validateConfig(CrawlConfig.View testConfig)
            throws CrawlConfigException {
        try {
            // The test FS is closed by try-with-resources even when the directory check throws.
            try (FS testFS = FSFactory.getFS(testConfig, FS_PROP);) {
                testFS.open();
                String directory = testConfig
                        .getString(RAMStore.DIRECTORY_PROP);
                if (!testFS.exists(directory)) {
                    throw new CrawlConfigException(DIRECTORY_PROP,
                            "Non-existent directory specified: " + directory);
                }
            }
        } catch (ComponentInitException | FSException e) {
            throw new CrawlConfigException(FS_PROP,
                    "Failed to initialize and open the FS", e);
        }
    }

    @Override
    public String toString() {
        try {
            // Checked first so a closed store, whose maps are null, falls back to the default
            // string.
            StoreUtils.ensureOpened(this);
            return StoreUtils.storeToString(this);
        } catch (StoreException e) {
            LOG.warn("Failed retrieve Store info", e);
            return super.toString();
        }

    }

    // ------------------------------------------------------------ Non-Public

    private void doStreamingFSOpen(String crawlDBFilePath)
            throws ClassNotFoundException, IOException {
        try (ObjectInputStream ois = new ObjectInputStream(
                new GZIPInputStream(
                        ((StreamableFS) fs).getInputStream(crawlDBFilePath)))) {
            // The cast only checks the outer HashMap; the element types of the inner maps are not
            // checked at this point.
            maps = (HashMap<String, ConcurrentMap>) ois.readObject();
        }
    }

    private void doStreamingFSClose(String crawlDBFilePath) throws IOException {
        try (ObjectOutputStream oos = new ObjectOutputStream(
                new GZIPOutputStream(
                        ((StreamableFS) fs).getOutputStream(crawlDBFilePath)))) {
            oos.writeObject(maps);
            oos.flush();
        }
    }

    private void doFSOpen(String crawlDBFilePath)
            throws ClassNotFoundException, IOException {
        try (ObjectInputStream ois = new ObjectInputStream(
                new GZIPInputStream(new ByteArrayInputStream(
                        fs.read(crawlDBFilePath))))) {
            maps = (HashMap<String, ConcurrentMap>) ois.readObject();
        }
    }

    private void doFSClose(String crawlDBFilePath) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(
                baos));
        oos.writeObject(maps);
        // Closing the object stream also finishes the gzip trailer; the byte array must only be
        // taken after this, or the written file would be a truncated gzip stream.
        oos.close();
        fs.write(crawlDBFilePath, baos.toByteArray(), true);
    }

    /**
     * This method deletes all crawldb files in the crawldb directory that are
     * older than the given time-stamp.
     * 
     * @return the file-paths of the deleted crawldb files, {@code null} if the
     *         directory listing is empty
     * @throws FSException
     *             if there is some issue accessing or deleting a crawldb file
     */
    private List<String> deleteStaleCrawlDBs(long mostRecentTimestamp)
            throws FSException {
        String[] files = fs.getDirectoryListing(directory);
        List<String> deletedCrawlDBFiles = new ArrayList<>();

        if (null == files || files.length == 0) {
            return null;
        }

        Map<String, Long> crawlDBFilesAndTimeStamps = getAllCrawlDBFilesAndTimestamps(
                files);

        for (Map.Entry<String, Long> entry : crawlDBFilesAndTimeStamps.entrySet()) {
            // The comparison is strict, so the file just written (whose time-stamp equals
            // mostRecentTimestamp) is kept.
            if (entry.getValue() < mostRecentTimestamp) {
                // Only files accepted by getAllCrawlDBFilesAndTimestamps are deleted, so lock
                // files are never removed here. If a delete throws, files already deleted stay
                // deleted and the list is lost.
                fs.delete(entry.getKey());
                deletedCrawlDBFiles.add(entry.getKey());
            }
        }

        return deletedCrawlDBFiles;
    }

    /**
     * This method returns the latest crawldb (hopefully serialized to a file)
     * as per the time-stamp in its file name.
     * 
     * @return the file-path of the latest crawldb, {@code null} if there isn't
     *         one
     * @throws FSException
     *             if there is some issue accessing the serialized crawldb file
     */
    private String getExistingCrawlDBFileName() throws FSException {
        String[] files = fs.getDirectoryListing(directory);

        if (files.length == 0) {
            return null;
        }

        Map<String, Long> crawlDBFilesAndTimeStamps = getAllCrawlDBFilesAndTimestamps(
                files);

        String mostRecentFile = null;
        long mostRecentTimestamp = 0l;
        // Picks the largest time-stamp. A file whose time-stamp is 0 is never chosen. Lock files
        // are not consulted, so a locked newest crawldb makes open() fail with StoreInUseException
        // rather than fall back to an older one.
        for (Map.Entry<String, Long> entry : crawlDBFilesAndTimeStamps.entrySet()) {
            if (entry.getValue() > mostRecentTimestamp) {
                mostRecentFile = entry.getKey();
                mostRecentTimestamp = entry.getValue();
            }
        }

        return mostRecentFile;
    }

    private Map<String, Long> getAllCrawlDBFilesAndTimestamps(String[] files)
            throws FSException {

        Map<String, Long> crawlDBFilesAndTimestamps = new HashMap<String, Long>();

        for (String file : files) {
            String fileName = fs.getName(file);
            String baseName = FilenameUtils.getBaseName(fileName);
            String ext = FilenameUtils.getExtension(fileName);

            boolean matchesCrawldbFileFormat = (baseName != null)
                    && "gz".equalsIgnoreCase(ext)
                    && CRAWLDB_BASE_FILENAME_MATCH.matcher(baseName).matches();
            LOG.debug("Is " + fileName + " a valid crawldb format? "
                    + matchesCrawldbFileFormat);
            if (matchesCrawldbFileFormat) {
                // find() always succeeds here because the base name already matched a digit run. A
                // run too long for a long makes parseLong throw NumberFormatException, which is
                // not caught here.
                Matcher crawlDBFileTimestampMatcher = CRAWLDB_FILE_TIMESTAMP_CAPTURE
                        .matcher(fileName);
                crawlDBFileTimestampMatcher.find();
                // Keys are the listing entries as returned, which deleteStaleCrawlDBs passes
                // straight to fs.delete().
                crawlDBFilesAndTimestamps.put(file, Long.parseLong(
                        crawlDBFileTimestampMatcher.group()));
            }
        }

        return crawlDBFilesAndTimestamps;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized <K, V> ConcurrentMap<K, V> makeNewMapFrom(String name,
            GroupSerializer keySerializer, GroupSerializer valueSerializer,
            HTreeMap<K, V> data) throws StoreException {
        StoreUtils.ensureOpened(this);

        // Any existing map of this name is replaced. A null key or value in data makes putAll
        // throw NullPointerException after the empty map is already registered.
        ConcurrentMap<K, V> newMap = new ConcurrentHashMap<K, V>();
        maps.put(name, newMap);

        maps.get(name).putAll(data);

        return newMap;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized <K, V> ConcurrentMap<K, V> makeNewMapFrom(String name,
            GroupSerializer keySerializer, GroupSerializer valueSerializer,
            TreeMap<K, V> data) throws StoreException {
        StoreUtils.ensureOpened(this);

        // Same rules as the HTreeMap variant; a TreeMap holding null values fails in putAll with
        // the empty map already registered.
        ConcurrentMap<K, V> newMap = new ConcurrentHashMap<K, V>();
        maps.put(name, newMap);

        maps.get(name).putAll(data);

        return newMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <K, V> DB.TreeMapSink<K, V> createSink(String name,
            GroupSerializer keySerializer, GroupSerializer valueSerializer)
            throws StoreException {
        //Can't do anything here
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <K, V> void loadSink(String name, DB.TreeMapSink<K, V> sink)
            throws StoreException {
        //Can't do anything here
    }

    /**
     * This is the directory, not the path of a crawldb file.
     */
    @Override
    public String getStorePath() {
        return directory;
    }

}
