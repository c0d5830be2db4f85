package crawler.control.impl.local.run.producer;

import crawler.Crawler;
import crawler.common.FetchItem;
import crawler.common.util.Utils;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.RunnerThread;

import java.util.Collection;

public class FetchProducer extends RunnerThread
{
	private long nextBatchID;

	private volatile boolean stopped;

	public FetchProducer(Crawler crawler, CrawlDB crawlDB)
	{
		super(crawler, crawlDB);

		nextBatchID = this.crawlDB.getFirstBatchID();
	}

	@Override public void stopCleanly()
	{
		stopped = true;
	}

	//////////////////////////////////////////////////////////////////////////
	// code to run Fetch Producer
	//////////////////////////////////////////////////////////////////////////

	@Override public void runWithContext()
	{
		while(!stopped)
		{
			Collection<FetchItem> batch = null;

			// wait until the batch arrive or termination is initiated
			while(!stopped && null == (batch = crawlDB.getBatch(nextBatchID)))
			{
				// check if termination conditions are satisfied
				if(0 == fetchCounter.get() && 0 == containerCounter.get() && !crawlDB.hasMoreBatches())
				{
					awaitIdle();
					if(stopped || crawlDB.finishCrawl()) return;
				}

				// sleep for 0.1s if batch not found
				Utils.sleep(100);
			}

			if(null != batch)
			{
				crawlDB.removeBatch(nextBatchID++);

				if(!batch.isEmpty())
				{
					// throttle if holding too many batches (clue for slow downstream)
					boolean proceed;
					do
					{
						proceed = throttle(500, true);
						if(stopped) return;
					}
					while(!proceed);

					fetchCounter.incrementAndGet();
					crawler.doFetch(batch, fetchQueue);
				}
			}
		}
	}

	private void awaitIdle()
	{
		while(0 != emitCounter.get()) Utils.sleep(100);
	}
}
