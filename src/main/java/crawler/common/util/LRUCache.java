package crawler.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most {@code maxSize} entries, dropping the least recently used one when full.
 * Not thread-safe: wrap it (e.g. {@code Collections.synchronizedMap}) for concurrent use.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
  private static final long serialVersionUID = 1L;

  private final int maxSize;

  public LRUCache(int maxSize) {
    super(16, 0.75f, true);
    this.maxSize = maxSize;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return size() > maxSize;
  }
}
