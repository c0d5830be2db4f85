/*
 * Runs a loop that takes finished fetch batches off the shared fetch queue, optionally rewrites
 * and filters each item's links on a thread pool, records the batch in the CrawlDB, then sends the
 * items downstream. Items with embedded content also go to the container queue. Clean items are
 * emitted through the crawler, while discarded or failed ones lose their content and are queued
 * directly. Each dequeued batch decrements fetchCounter even if processing throws. stopCleanly
 * ends the loop after the current batch, and the pool is then shut down and awaited.
 */
package crawler.control.impl.local.run.consumer;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.EmbeddedContentContainer;
import crawler.common.FetchItem;
import crawler.common.LinkChecker;
import crawler.common.LinkRewriter;
import crawler.common.util.NoOpFuture;
import crawler.common.util.Utils;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.RunnerThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchConsumer extends RunnerThread
{

	private static final Logger LOG = LoggerFactory.getLogger(FetchConsumer.class);

	/**
	 * Volatile so a stop request made from another thread is seen by the loop.
	 */
	private volatile boolean stopped;

	// for rewriting links in the fetched item
	private final boolean hasLinkProcessing;
	private final LinkChecker linkChecker;
	private final LinkRewriter linkRewriter;
	private ExecutorService linkProcessorExec;

	public FetchConsumer(Crawler crawler, CrawlDB crawlDB)
	{
		super(crawler, crawlDB);

		linkChecker = crawler.getConfig().getLinkChecker();
		linkRewriter = crawler.getConfig().getLinkRewriter();
		// The pool exists only when a checker or rewriter is configured, and every use of it is
		// guarded by this flag.
		hasLinkProcessing = null != linkChecker || null != linkRewriter;

		if(hasLinkProcessing)
		{
			int fetchThreads = crawler.getConfig().getGlobalInteger("fetchThreads");
			// Pool size follows the fetchThreads setting, and workers share this thread's uncaught
			// exception handler.
			linkProcessorExec = Executors.newFixedThreadPool(fetchThreads, new ThreadFactory()
			{
				// number of threads spawned from this factory
				private AtomicInteger threadIDCounter = new AtomicInteger(0);

				@Override public Thread newThread(Runnable r)
				{
					Thread t = new Thread(r);
					t.setName(crawler.getID() + "-link-processor-" + threadIDCounter.getAndIncrement());
					t.setUncaughtExceptionHandler(getUncaughtExceptionHandler());
					return t;
				}
			});
		}
	}

	@Override public void stopCleanly()
	{
		stopped = true;
	}

	//////////////////////////////////////////////////////////////////////////
	// code to run Fetch Consumer
	//////////////////////////////////////////////////////////////////////////

	@Override public void runWithContext()
	{
		while(!stopped)
		{
			try
			{
				// A null result, after the 100 timeout, lets the loop recheck the stopped flag.
				Future<Collection<FetchItem>> f = Utils.dequeue(fetchQueue, 100);
				if(null != f)
				{
					try
					{
						Collection<FetchItem> c = Utils.getFuture(f);

						// Links are rewritten and filtered first, so the CrawlDB and downstream
						// consumers get the final link sets.
						if(hasLinkProcessing) processLinks(c);

						// update CrawlDB and dispatch fetched items downstream
						crawlDB.processFetchedItems(c);
						if(!c.isEmpty()) dispatchFetchedItems(c);
					}
					finally
					{
						fetchCounter.decrementAndGet();
					}
				}
			}
			catch(RuntimeException e)
			{
				// On failure, running link tasks are interrupted before the exception is rethrown.
				if(hasLinkProcessing) linkProcessorExec.shutdownNow();
				throw e;
			}
		}

		if(hasLinkProcessing)
		{
			linkProcessorExec.shutdown();
			LOG.info("Waiting for the 'linkProcessorExecutor' to terminate...");
			Utils.waitForTermination(linkProcessorExec);
		}
	}

	private void dispatchFetchedItems(Collection<FetchItem> c)
	{
		Collection<CrawlItem> items = new ArrayList<CrawlItem>(c.size());
		Collection<CrawlItem> skippables = new ArrayList<CrawlItem>();

		for(FetchItem fi : c)
		{
			if(fi.hasContent() && fi.getContent().hasEmbeddedContent())
			{
				EmbeddedContentContainer ecc = fi.getContent().getEmbeddedContent();
				ecc.setContainerInfo(fi);
				containerCounter.incrementAndGet();
				Utils.enqueue(containerQueue, ecc);
			}
			(!fi.isDiscarded() && !fi.isError() ? items : skippables).add(fi.getCrawlItem());
		}

		// For example, 3 items with one discarded give one doEmit of 2 items and one queued list
		// of 1, raising emitCounter by 2.
		if(!items.isEmpty())
		{
			emitCounter.incrementAndGet();
			crawler.doEmit(items, emitQueue);
		}

		if(!skippables.isEmpty())
		{
			emitCounter.incrementAndGet();
			// The skipped list is wrapped in a future that already holds it, so emitQueue readers
			// handle it like an emitted result.
			skippables.forEach(it -> it.nullifyContent());
			Utils.enqueue(emitQueue, new NoOpFuture<Collection<CrawlItem>>(skippables));
		}
	}

	private void processLinks(Collection<FetchItem> c)
	{
		List<Callable<Void>> tasks = new ArrayList<Callable<Void>>(c.size());
		for(FetchItem fi : c)
		{
			// Items with neither a link set nor a links map get no task.
			if(!fi.hasLinks() && !fi.hasLinksMap()) continue;
			tasks.add(new ProcessLinksCallable(fi));
		}

		if(!tasks.isEmpty())
		{
			try
			{
				List<Future<Void>> results = linkProcessorExec.invokeAll(tasks);
				// invokeAll waits for every task, and getFuture on each result brings out any
				// exception a task threw.
				for(Future<Void> result : results) Utils.getFuture(result);
			}
			catch(InterruptedException e)
			{
				Utils.handleInterrupt(e);
			}
		}
	}

	private final class ProcessLinksCallable implements Callable<Void>
	{
		private FetchItem fi;

		private ProcessLinksCallable(FetchItem fi)
		{
			this.fi = fi;
		}

		/**
		 * Each link is rewritten, then checked. Illegal links are removed, and changed ones are
		 * removed and returned mapped to the original's linksMap value. For example, "a" rewritten
		 * to a legal "b" gives {b: linksMap.get("a")}, or {b: null} with no map.
		 */
		public Map<String, String> processLinks(Set<String> links, Map<String, String> linksMap)
		{
			Iterator<String> itr = links.iterator();
			Map<String, String> rewrittenLinks = new HashMap<String, String>();
			while(itr.hasNext())
			{
				String link, rewrittenLink = link = itr.next();

				if(null != linkRewriter) rewrittenLink = linkRewriter.rewriteLink(link);
				if(null != linkChecker && !linkChecker.isLegalLink(rewrittenLink))
				{
					itr.remove();
					continue;
				}

				if(!link.equals(rewrittenLink))
				{
					rewrittenLinks.put(rewrittenLink, linksMap != null ? linksMap.get(link) : null);
					itr.remove();
				}
			}
			return rewrittenLinks;
		}

		@Override public Void call()
		{
			if(fi.hasLinks())
			{
				Map<String, String> rewrittenLinks = processLinks(fi.getLinks(), null);
				// Rewritten links are added only after the iteration ends, because adding to the
				// set while iterating over it would break the iterator.
				fi.getLinks().addAll(rewrittenLinks.keySet());
			}

			if(fi.hasLinksMap())
			{
				Map<String, String> rewrittenLinks = processLinks(fi.getLinksMap().keySet(), fi.getLinksMap());
				// Removing through the keySet iterator already dropped the old entries, so putAll
				// puts each new key back with its original value.
				fi.getLinksMap().putAll(rewrittenLinks);
			}
			return null;
		}
	}
}
