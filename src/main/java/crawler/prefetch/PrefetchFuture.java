package crawler.prefetch;

import crawler.common.FetchItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A fetch result that the fetcher's pre-fetch step has already produced: a completed future of a batch that holds
 * the one pre-fetched item. The batch can be changed by whoever consumes it.
 */
public class PrefetchFuture implements Future<Collection<FetchItem>> {

  private final Collection<FetchItem> fetchItems;

  public PrefetchFuture(FetchItem fetchItem) {
    this.fetchItems = new ArrayList<>(1);
    this.fetchItems.add(fetchItem);
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return false;
  }

  @Override
  public boolean isCancelled() {
    return false;
  }

  @Override
  public boolean isDone() {
    return true;
  }

  @Override
  public Collection<FetchItem> get() {
    return fetchItems;
  }

  @Override
  public Collection<FetchItem> get(long timeout, TimeUnit unit) {
    return fetchItems;
  }
}
