package crawler.crawldb;

import crawler.common.Component;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;

import org.mapdb.DB;
import org.mapdb.HTreeMap;
import org.mapdb.serializer.GroupSerializer;
import org.mapdb.serializer.SerializerJava;

/**
 * Storage engine of CrawlDB, simple key-value store (a thin wrapper of
 * <a href="http://www.mapdb.org/">MapDB 3.x</a>), supporting unlimited
 * number of distinct maps with any number of entries per map,
 * optional disk backed persistence, and optional transactional access.
 */
public interface Store extends Component<Store>
{
	public static final SerializerJava SERIALIZER_JAVA = new SerializerJava(Store.class.getClassLoader());

	/**
	 * Open a new store.
	 * @throws StoreException if the store was already opened.
	 */
	public void open() throws StoreException;

	/**
	 * Open a new store backed by a file.
	 * @param storePath path to store file, if null then the store will be
	 *                  opened as an ephemeral transactional in-memory storage.
	 * @throws StoreException if store path is invalid / unable to open store.
	 */
	public void open (String storePath) throws StoreException;

	/**
	 * Is this store open?
	 */
	public boolean isOpen() throws StoreException;

	/**
	 * Get a list of all map names that already exists
	 */
	public Set<String> getMapNames() throws StoreException;

	/**
	 * Get the built-in info map of the store
	 * @return can be null
	 */
	public ConcurrentMap<String, Object> getInfoMap() throws StoreException;

	/**
	 * Create a new built-in info map
	 */
	public ConcurrentMap<String, Object> putInfoMap(Map<String, Object> info) throws StoreException;

	/**
	 * Does this store already have a map with supplied 'mapName' ?
	 */
	public boolean hasMap(String mapName) throws StoreException;

	/**
	 * Create a new store-map. Overwrites any existing map with
	 * the given 'mapName'.
	 *
	 * Important (not strict) typing: note that the store does not impose strict
	 * type checking (which is needed for external queries). It is the responsibility
	 * of the programmer to use the same (de)serializers for key and value with
	 * 'get()' and 'put()'. Failure to do so will cause failure of data retreival.
	 * Also, it is necessary to not cast a previously cast-ed map to a different
	 * (de)serializer.
	 *
	 * @param mapName The name of the map, cannot be null.
	 * @param keySerializer serializer/deserializer for converting the key;
	 *                      can be null (inferred when needed).
	 * @param valueSerializer serializer/deserializer for converting the value;
	 *                        can be null (inferred when needed).
	 * @return new persistent map-store (does not replace any existing map-store).
	 */
	public <K, V> ConcurrentMap<K, V> makeNewMap(String mapName, GroupSerializer keySerializer, GroupSerializer valueSerializer)
		throws StoreException;

	/**
	 * <p>See {@link #makeNewMap(String, GroupSerializer, GroupSerializer)}.</p>
	 * <p>For large amount of data, this can work faster if the supplied 'sourceMap'
	 * is fully persisted and can be backed by a file.</p>
	 */
	public <K, V> ConcurrentMap<K, V> makeNewMapFrom(String mapName, GroupSerializer keySerializer, GroupSerializer valueSerializer, HTreeMap<K, V> sourceMap)
		throws StoreException;

	/**
	 * <p>See {@link #makeNewMap(String, GroupSerializer, GroupSerializer)}.</p>
	 * <p>For large amount of data, simply make a new map using 'makeNewMap' and load it
	 * with a call to {@link Store#loadSink(String, DB.TreeMapSink)}, then retrieve the
	 * map using {@link Store#getMap(String, GroupSerializer, GroupSerializer)}.</p>
	 */
	public <K, V> ConcurrentMap<K, V> makeNewMapFrom(String mapName, GroupSerializer keySerializer, GroupSerializer valueSerializer, TreeMap<K, V> sourceMap)
		throws StoreException;

	/**
	 * <p>For large amounts of data, this can work faster than creating a new map (e.g.,
	 * using both 'makeNewMap(...)' and 'getMap(...)'. Then immediately load the new map
	 * using 'loadSink(...)'.</p>
	 */
	public <K, V> DB.TreeMapSink<K, V> createSink(String mapName, GroupSerializer keySerializer, GroupSerializer valueSerializer)
		throws StoreException;

	/**
	 * Finalize loading of a sink and load it into an empty map (<code>makeNewMap</code>).
	 */
	public <K, V> void loadSink(String mapName, DB.TreeMapSink<K, V> sink) throws StoreException;

	/**
	 * Retrieve a store-map by its  given 'mapName'.
	 * @return new/existing persistent map-store (does not replace any existing map-store).
	 * @return null if the map-store does not exist.
	 */
	public <K, V> ConcurrentMap<K, V> getMap(String mapName, GroupSerializer keySerializer, GroupSerializer valueSerializer)
		throws StoreException;

	/**
	 * Remove this store-map (if it exists).
	 */
	public void removeMap(String mapName) throws StoreException;

	/**
	 * Persist this store (in case of file-based store), and recompute
	 * internal filesystem statistics, commit active transaction if any.
	 */
	public void persist() throws StoreException;

	/**
	 * Close this store, implementaion MUST call 'persist()'.
	 *
	 */
	public void close() throws StoreException;

	public String getStorePath();
}
