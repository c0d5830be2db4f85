package crawler.prefetch;

import crawler.common.FetchItem;
import crawler.common.util.NoOpFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A fetch result that the fetcher's pre-fetch step has already produced: a completed future of a batch that holds
 * the one pre-fetched item. The batch can be changed by whoever consumes it.
 */
public class PrefetchFuture extends NoOpFuture<Collection<FetchItem>> {

  public PrefetchFuture(FetchItem fetchItem) {
    super(new ArrayList<>(Collections.singletonList(fetchItem)));
  }
}
