// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.store;

import java.util.NoSuchElementException;

/**
 * A store of items by id.
 */
public interface ItemReadStore<T> {

  /** @return the item, or an absent one when the store has no item of that id */
  ItemAndVersion<T> getItem(String id);

  /** An item read from a store, or the absence of one. */
  final class ItemAndVersion<T> {

    private final T item;

    public ItemAndVersion(T item) {
      this.item = item;
    }

    public static <T> ItemAndVersion<T> absent() {
      return new ItemAndVersion<>(null);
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
  }
}
