// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * A store of items by id, held in memory.
 * One store per item type when built by the injector.
 */
@Singleton
public class ItemReadWriteStore<T> implements ItemReadStore<T> {

  private final Map<String, ItemAndVersion<T>> items = new ConcurrentHashMap<>();

  public ItemReadWriteStore() {
  }

  @Override
  public ItemAndVersion<T> getItem(String id) {
    ItemAndVersion<T> item = items.get(id);
    return item == null ? ItemAndVersion.absent() : item;
  }

  public void putItem(String id, T item) {
    items.put(id, new ItemAndVersion<>(item));
  }

  /** @return whether the store had an item of that id */
  public boolean deleteItem(String id) {
    return items.remove(id) != null;
  }
}
