package crawler.common.util;

/**
 * A thread-safe set that keeps at most {@code maxSize} elements, dropping the least recently used one when full.
 */
public class LRUSet<E> {
  private final LRUCache<E, Boolean> map;

  public LRUSet(int maxSize) {
    this.map = new LRUCache<>(maxSize);
  }

  /** @return true if the element is in the set; a hit counts as a use of the element */
  public synchronized boolean contains(Object o) {
    return null != map.get(o);
  }

  /** @return true if the element was not in the set already */
  public synchronized boolean add(E e) {
    return null == map.put(e, Boolean.TRUE);
  }

  public synchronized void clear() {
    map.clear();
  }
}
