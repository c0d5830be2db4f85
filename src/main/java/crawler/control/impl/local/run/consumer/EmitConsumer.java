/*
 * Last pipeline stage: takes emit futures from the shared queue, waits for each result and marks
 * the crawl items finished in the crawl DB.
 */
package crawler.control.impl.local.run.consumer;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.util.Utils;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.RunnerThread;

import java.util.Collection;
import java.util.concurrent.Future;

public class EmitConsumer extends RunnerThread {
  private volatile boolean stopped;

  public EmitConsumer(Crawler crawler, CrawlDB crawlDB) {
    super(crawler, crawlDB);
  }

  @Override
  public void stopCleanly() {
    stopped = true;
  }

  @Override
  public void runWithContext() {
    while (!stopped) {
      Future<Collection<CrawlItem>> f = Utils.dequeue(emitQueue, 100L);
      if (null != f) {
        try {
          Collection<CrawlItem> c = Utils.getFuture(f);
          crawlDB.finishItems(c);
        } finally {
          // Lowered even when the future or the DB call fails, so Runner's wait for emitCounter to
          // reach zero still ends.
          emitCounter.decrementAndGet();
        }
      }
    }
  }
}
