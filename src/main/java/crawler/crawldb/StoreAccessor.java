/*
 * Wraps a Store to hand out typed, paged reads of its maps. A caller first gets a MapKey from
 * getMapKey, which pairs a map name with key and value classes and checks them against one stored
 * entry. That key then drives getMapEntry, getMapEntries and removeMapEntry. Paged reads copy up
 * to maxEntries entries of a map into a cached list on first use, and a removal drops that cache.
 * Public instance methods synchronize on the accessor, and those that call checkOpen fail once
 * close has run.
 */
package crawler.crawldb;

import crawler.common.ComponentFactory;
import crawler.common.ComponentInitException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides thread-safe, fixed-time access to partial or complete contents
 *  of an underlying store (specifically, {@link Map} objects of the store).
 *
 * Each instantiated accessor defeats the very purpose of {@link Map}
 * (of fixed-time-access), by keeping a list of loaded contents of
 * the underlying map.
 */
public class StoreAccessor
{
	private Store store;
	/**
	 * True only when this accessor opened the store itself, so close shuts the store only in that
	 * case and leaves a store opened elsewhere running.
	 */
	private boolean didOpen;
	/**
	 * Read without the lock in the first test of checkOpen, hence volatile.
	 */
	private volatile boolean opened;
	// a value of '-1' is used for maxEntries, to disable the limit
	private int maxEntries;
	/**
	 * Entries cached by getMapEntries, keyed by map name; the lists are raw because each map has
	 * its own entry types.
	 */
	private Map<String, List> loadedLists;

	public StoreAccessor(Store store) throws StoreException
	{
		// Defaults to a cap of 10000 entries per loaded list.
		this(store, 10 * 1000);
	}

	public StoreAccessor(Store store, int maxEntries) throws StoreException
	{
		this.store = store;
		if(!this.store.isOpen())
		{
			this.store.open();
			didOpen = true;
		}
		opened = true;
		this.maxEntries = maxEntries;
		loadedLists = new HashMap<String, List>();
	}

	public static StoreAccessor initStoreAndGetAccessor(String storeClass,
		Map<String, Object> storeConfig, int maxEntries)
		throws ComponentInitException, StoreException
	{
		return new StoreAccessor(
			ComponentFactory.initSubComponent(storeClass, Store.class, storeConfig),
			maxEntries
		);
	}

	/**
	 * Caps the real map size by maxEntries: a map of 25000 entries with a cap of 10000 gives
	 * 10000, and a negative cap gives 25000.
	 */
	public synchronized int getIterableMapSize(MapKey key) throws StoreException
	{
		checkOpen();
		checkNull("getIterableMapSize()", key);

		return Math.min(
			store.getMap(key.getMapName(), null, null).size(),
			maxEntries < 0 ? Integer.MAX_VALUE : maxEntries);
	}

	public synchronized <K, V> MapKey<K, V> getMapKey(String mapName, Class<K> keyType, Class<V> valueType)
		throws StoreException
	{
		checkOpen();
		checkNull("getMapKey()", mapName, keyType, valueType);

		Map<Object, Object> map = store.getMap(mapName, null, null);
		if(null == store.getMap(mapName, null, null)) return null;

		MapType<K, V> mapType = new MapType<K, V>(keyType, valueType);

		// Only the first entry is type-checked; an empty map yields a null key and value, which
		// Class.cast accepts, so any types pass for it.
		@SuppressWarnings("unchecked") K key = (K) (
			(map.isEmpty() ? null : map.keySet().iterator().next())
		);
		@SuppressWarnings("unchecked") V value = (V) (
			(map.isEmpty() ? null : map.get(key))
		);

		// type checking
		mapType.castMapEntry(new AbstractMap.SimpleEntry<>(key, value));

		return new MapKey<K, V>(mapName, mapType);
	}

	public synchronized <K, V> Map.Entry<K, V> getMapEntry(MapKey<K, V> mapKey, K key)
		throws StoreException
	{
		checkOpen();
		checkNull("getMapEntry()", mapKey, key);

		return mapKey.getMapType().castMapEntry(new AbstractMap.SimpleEntry<>(
			key, store.getMap(mapKey.getMapName(), null, null).get(key)));
	}

	public synchronized <K, V> List<Map.Entry<K, V>> getMapEntries(MapKey<K, V> mapKey, int start, int rows)
		throws StoreException
	{
		checkOpen();
		checkNull("getMapEntries()", mapKey);

		// The list is built once per map name and reused for later pages, so entries added to the
		// store afterwards stay unseen until the cache is dropped.
		if(!loadedLists.containsKey(mapKey.getMapName()))
			loadedLists.put(mapKey.getMapName(), loadList(
				store.getMap(mapKey.getMapName(), null, null),
				mapKey.getMapType(), getIterableMapSize(mapKey)));

		@SuppressWarnings("unchecked") List<Map.Entry<K, V>> fullList =
			(List<Map.Entry<K, V>>) loadedLists.get(mapKey.getMapName());

		// Start 0 is allowed even on an empty list and gives an empty page; any other start at or
		// past the end throws.
		if(start > 0 && start >= fullList.size())
			throw new StoreAccessorException("Requested start is out-of-bounds: " + start);

		List<Map.Entry<K, V>> list = new ArrayList<Map.Entry<K, V>>();
		// With ten cached entries, start 8 and rows 5 copy indices 8 and 9.
		for(int i = start; i < Math.min(start + rows, fullList.size()); i++)
			list.add(fullList.get(i));

		return list;
	}

	public synchronized <K, V> void removeMapEntry(MapKey<K, V> mapKey, K id) throws StoreException
	{
		checkOpen();
		checkNull("removeMapEntry()", mapKey, id);

		store.getMap(mapKey.getMapName(), null, null).remove(id);
		// Drops the cached list so the next getMapEntries reloads it without the removed entry.
		loadedLists.remove(mapKey.getMapName());
	}

	public synchronized void clearAllLoadedLists()
	{
		for(String listKey : loadedLists.keySet()) loadedLists.get(listKey).clear();
		loadedLists.clear();
	}

	public synchronized void close() throws StoreException
	{
		// A second close throws here because opened is already false.
		checkOpen();

		clearAllLoadedLists();
		if(didOpen) store.close();
		opened = false;
	}

	private static <K, V> List<Map.Entry<K, V>> loadList(Map<?, ?> map, MapType<K, V> mapType, int maxEntries)
		throws StoreAccessorException
	{
		List<Map.Entry<K, V>> list = new ArrayList<Map.Entry<K, V>>();
		for(Map.Entry<?, ?> me : map.entrySet())
		{
			// Stops after the requested count; getIterableMapSize never passes a negative count,
			// so the loop ends by the count or when the map runs out.
			if(0 == maxEntries) break;
			list.add(mapType.castMapEntry(me));
			maxEntries--;
		}
		return list;
	}

	private static void checkNull(String methodName, Object... args) throws StoreAccessorException
	{
		for(Object arg : args)
			if(null == arg)
				throw new StoreAccessorException(methodName + " arguments cannot be null");
	}

	private void checkOpen() throws StoreAccessorException
	{
		// The unlocked test keeps the open path free of locking; the repeat under the lock
		// confirms the closed state before throwing.
		if(!opened) synchronized(this)
		{
			if(!opened) throw new StoreAccessorException("This StoreAccessor is closed, make a new one");
		}
	}


	//////////////////////////////////////////////////////////////////

	public static class MapKey<K, V>
	{
		private String mapName;
		private MapType<K, V> mapType;
		public MapKey(String mapName, MapType<K, V> mapType)
		{
			this.mapName = mapName;
			this.mapType = mapType;
		}
		public String getMapName()
		{
			return mapName;
		}
		public MapType<K, V> getMapType()
		{
			return mapType;
		}
	}

	public static class MapType<K, V>
	{
		private Class<K> keyType;
		private Class<V> valueType;

		private MapType(Class<K> keyType, Class<V> valueType)
		{
			this.keyType = keyType;
			this.valueType = valueType;
		}

		public Class<K> getKeyType()
		{
			return keyType;
		}

		public Class<V> getValueType()
		{
			return valueType;
		}

		// code only for safe type check and casting
		// in case the DB contents are tampered
		public Map.Entry<K, V> castMapEntry(Map.Entry<?, ?> origEntry)
			throws StoreAccessorException
		{
			// key
			K newKey;
			try
			{
				// Class.cast lets null through, so a missing key or value never fails this check.
				newKey = getKeyType().cast(origEntry.getKey());
			}
			catch(ClassCastException e)
			{
				throw new StoreAccessorException("Key type mis-match, expected " +
					getKeyType().getName() + " but found " + origEntry.getKey().getClass().getName());
			}

			// value
			V newValue;
			try
			{
				newValue = getValueType().cast(origEntry.getValue());
			}
			catch(ClassCastException e)
			{
				throw new StoreAccessorException("Value type mis-match, expected " +
					getValueType().getName() + " but found " + origEntry.getValue().getClass().getName());
			}

			return new AbstractMap.SimpleEntry<>(newKey, newValue);
		}
	}
}
