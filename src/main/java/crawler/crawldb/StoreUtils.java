/*
 * Static helpers that check whether a Store is open and render a one-line summary of its info map
 * and of every named map's size.
 */
package crawler.crawldb;

import crawler.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class StoreUtils
{
	private StoreUtils()
	{
	}

	public static void ensureOpened(Store store) throws StoreException
	{
		// Tests once without the lock and again under the store's monitor before failing.
		if(!store.isOpen()) synchronized(store)
		{
			if(!store.isOpen()) throw new StoreException("Store is not yet opened, call open()");
		}
	}

	public static void ensureUnopened (Store store) throws StoreException
	{
		if(store.isOpen()) synchronized(store)
		{
			if(store.isOpen()) throw new StoreException("Store is aleady opened");
		}
	}

	/**
	 * Produces text such as "[ INFO_MAP=[ a=1 b=2 ] crawl.size()=3 ]"; keys and map names are
	 * sorted so the output does not depend on map order, and maps that getMap returns as null are
	 * left out.
	 */
	public static String storeToString(Store store) throws StoreException
	{
		StringBuilder sb = new StringBuilder("[ ");

		// INFO_MAP
		Map<String, Object> infoMap = store.getInfoMap();
		if(infoMap != null)
		{
			List<String> infoMapKeys = new ArrayList<String>(infoMap.keySet());
			Collections.sort(infoMapKeys);
			sb.append("INFO_MAP").append("=[ ");
			for(String imk : infoMapKeys)
				sb.append(imk).append("=").append(Utils.arrayOrObjectToString(infoMap.get(imk))).append(" ");
			sb.append("] ");
		}

		// other maps
		List<String> mapKeys = new ArrayList<String>(store.getMapNames());
		Collections.sort(mapKeys);
		for(String mapKey : mapKeys)
		{
			// Opened with Java serialization for keys and values; only the size is read.
			@SuppressWarnings("unchecked") ConcurrentMap<Object, Object> map = (ConcurrentMap<Object, Object>)
				store.getMap(mapKey, Store.SERIALIZER_JAVA, Store.SERIALIZER_JAVA);
			if(map != null) sb.append(mapKey).append(".size()=").append(map.size()).append(" ");
		}
		sb.append("]");

		return sb.toString();
	}
}
