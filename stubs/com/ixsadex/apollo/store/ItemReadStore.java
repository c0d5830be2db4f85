// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.store;

import java.util.NoSuchElementException;

/**
 * A store of items by id, each with the version it was last written at.
 */
public interface ItemReadStore<T> {

  /** @return the item and its version, or an absent one when the store has no item of that id */
  ItemAndVersion<T> getItem(String id);

  /** An item read from a store, with its version; or the absence of one. */
  final class ItemAndVersion<T> {

    private final T item;
    private final long version;

    public ItemAndVersion(T item, long version) {
      this.item = item;
      this.version = version;
    }

    public static <T> ItemAndVersion<T> absent() {
      return new ItemAndVersion<>(null, -1);
    }

    public boolean isPresent() {
      return item != null;
    }

    /** @throws NoSuchElementException when the item is absent */
    public T get() {
      if (item == null) {
        throw new NoSuchElementException("No item");
      }
      return item;
    }

    public long getVersion() {
      return version;
    }
  }
}
