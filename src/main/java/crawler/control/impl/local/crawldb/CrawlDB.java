/*
 * Keeps the crawl's persistent state in a Store: candidate, finished, error, deleted, alias,
 * inverse-alias, signature and defunct-signature maps, plus an info map with the crawl cycle,
 * start links, counters and key config values. open() must run first. It loads or creates the
 * maps, checks the start links and immutable settings against the info map, and then either seeds
 * the start links, starts a recrawl cycle or resumes the previous one. Last, it groups candidate
 * IDs into numbered batches. During a crawl, callers take batches with getFirstBatchID, getBatch
 * and removeBatch, and hand back results through processFetchedItems, finishItems and
 * finishEmbeddedItems. finishCrawl is called until it returns true. The monitor `lock` guards the
 * item maps and `commitLock` guards store commits. A volatile flag makes batch readers wait while
 * a bulk import rebuilds the candidate maps.
 */
package crawler.control.impl.local.crawldb;

import com.google.code.externalsorting.ExternalSort;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import crawler.Crawler;
import crawler.common.AliasTarget;
import crawler.common.AliasTargetMap;
import crawler.common.Aliases;
import crawler.common.ComponentInitException;
import crawler.common.Counters;
import crawler.common.CrawlItem;
import crawler.common.CrawlPhase;
import crawler.common.DeleteItem;
import crawler.common.DeleteItemFutures;
import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.EmbeddedFetchItem;
import crawler.common.FetchItem;
import crawler.common.Version;
import crawler.common.config.CrawlConfig;
import crawler.common.refresh.impl.AllOrNothingRefreshPolicy;
import crawler.common.util.Utils;
import crawler.control.CrawlController;
import crawler.control.impl.local.LocalCrawlController;
import crawler.crawldb.Store;
import crawler.crawldb.StoreAccessor;
import crawler.crawldb.StoreException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance built from a Store alone is read-only: persist and updateInfoMap return without
 * writing, and initItems returns at once.
 */
public class CrawlDB {
	private static final Logger LOG = LoggerFactory.getLogger(CrawlDB.class);

	/**
	 * Keys written by updateInfoMap. initItems compares the current and completed crawl-cycle
	 * values to choose between a new crawl, a recrawl and resuming an unfinished cycle.
	 */
	public static final String INFO_MAP_MAJOR_VERSION = "MAJOR_VERSION";
	public static final String INFO_MAP_MINOR_VERSION = "MINOR_VERSION";
	public static final String INFO_MAP_CURRENT_CRAWL_CYCLE = "CURRENT_CRAWL_CYCLE";
	public static final String INFO_MAP_COMPLETED_CRAWL_CYCLE = "COMPLETED_CRAWL_CYCLE";
	public static final String INFO_MAP_EMBEDDED_CONTENT_UPDATED = "EMBEDDED_CONTENT_UPDATED";
	/**
	 * Names under which each map is kept in the store. The candidate-batches map is rebuilt from
	 * the candidates map on every open instead of being read back.
	 */
	public static final String ALIAS_MAP = "ALIAS_MAP";
	public static final String INVERSE_ALIAS_MAP = "INVERSE_ALIAS_MAP";
	public static final String CANDIDATES_MAP = "CANDIDATES_MAP";
	public static final String CANDIDATE_BATCHES_MAP = "CANDIDATE_BATCHES_MAP";
	public static final String FINISHED_MAP = "FINISHED_MAP";
	public static final String ERRORS_MAP = "ERRORS_MAP";
	public static final String SIGNATURES_MAP = "SIGNATURES_MAP";
	public static final String DELETED_MAP = "DELETED_MAP";
	public static final String DEFUNCT_SIGNATURES_MAP = "DEFUNCT_SIGNATURES_MAP";

	public static final String IMMUTABLE_PROPS_KEY = "IMMUTABLE_PROPS";

	/**
	 * Values are saved in the info map as an array in this exact order, and checkImmutableConfig
	 * compares them by index. A stored array of a different length raises a StoreException.
	 * Reordering the entries would compare values against the wrong property.
	 */
	public static final String[] IMMUTABLE_PROPS = {
			"depth", "includeRegexes", "excludeRegexes", "includeExtensions", "excludeExtensions",
			"restrictToTree", "restrictToTreeAllowSubdomains", "restrictToTreeUseHostAndPath",
			"restrictToTreeIgnoredHostPrefixes", "legalURISchemes", "rewriteLinkScript"
	};

	/**
	 * Key class for each named map. There is no entry for the candidate-batches or
	 * defunct-signatures maps.
	 */
	public static final Map<String, Class> MAP_KEY_TYPES = new HashMap<String, Class>() {{
		put(ALIAS_MAP, String.class);
		put(INVERSE_ALIAS_MAP, String.class);
		put(CANDIDATES_MAP, String.class);
		put(FINISHED_MAP, String.class);
		put(ERRORS_MAP, String.class);
		put(SIGNATURES_MAP, Long.class);
		put(DELETED_MAP, String.class);
	}};

	/**
	 * Value class for each named map, keyed by the same names as MAP_KEY_TYPES.
	 */
	public static final Map<String, Class> MAP_VALUE_TYPES = new HashMap<String, Class>() {{
		put(ALIAS_MAP, AliasTarget.class);
		put(INVERSE_ALIAS_MAP, Aliases.class);
		put(CANDIDATES_MAP, CrawlItem.class);
		put(FINISHED_MAP, CrawlItem.class);
		put(ERRORS_MAP, CrawlItem.class);
		put(SIGNATURES_MAP, String.class);
		put(DELETED_MAP, DeleteItem.class);
	}};

	/**
	 * System property read only when the config has no forceRefreshClearSignatures value. If the
	 * property is also missing, the default is true.
	 */
	private static final String FORCE_REFRESH_CLEAR_SIGNATURES_PROP = "anda.forceRefresh.clearSignatures";

	/**
	 * Global config flag that checkStartLinks sets on every check: true when the start links
	 * changed and the store was cleared, false otherwise.
	 */
	public static final String START_LINKS_MODIFIED_PROP = "startlinks_modified";

	/**
	 * Outcome passed to finishEmbeddedItems. FINISHED prunes embedded IDs that are no longer
	 * present. STOPPED moves the parent back to the candidates. ERROR keeps the parent where it
	 * is.
	 */
	public static enum EmbeddedStatus {
		FINISHED,
		STOPPED,
		ERROR
	}

	/*=============
	  INSTANCE VARS
	 =============*/
	// flag to indicate if the crawldb is read-only
	private final boolean readOnly;

	// store/connector config
	private final Store store;
	private Crawler crawler;
	private CrawlConfig config;
	private Counters counters;

	// crawler config
	private String[] startLinks;
	private int maxDepth;
	private int chunkSize;
	/**
	 * When hasDedupe is false, dedupeProcessor is never asked to dedupe, and initItems empties
	 * both signature maps. When hasDelete is false, deleteEmbeddedID records nothing and
	 * finishCrawl never runs deletion.
	 */
	private boolean hasDedupe, hasDelete;
	private boolean forceRefresh;
	private boolean forceRefreshClearSignatures;
	private boolean reevaluateCrawlDBOnStart;
	private boolean retainOutlinks;
	private boolean trackEmbeddedIDs;
	/**
	 * An item with an error is deleted once its error count reaches this value. Zero or a negative
	 * value turns this off.
	 */
	private int deleteErrorsAfter;
	private boolean failFastOnStartLinkFailure;
    private boolean diagnosticMode;
    /**
     * Threshold for commitIfNeeded: the store is persisted once operationsCount goes above this
     * value.
     */
    private long commitAfterItems;

	// internal crawler state
	private volatile boolean bulkLoadingBatchMap = false;
	/**
	 * True only when initItems started a new cycle after a completed one. bulkInitItemBatches then
	 * renumbers the non-empty batches from zero.
	 */
	private boolean recrawl = false;
	/**
	 * Next unused batch number. Batch builders set it to the highest batch ID plus one, and
	 * inserts take it with a post-increment.
	 */
	private long newBatchID;
	/**
	 * Guards compound updates across the item maps, the batch map and the maxItems counter.
	 */
	private final Object lock = new Object();
	/**
	 * Held while the store commits and while the candidates map is sized, so a size is never read
	 * in the middle of a persist.
	 */
	private final Object commitLock = new Object();
	/**
	 * Number of batch inserts, batch removals and newly finished items since the last commit. It
	 * is reset to zero on each commit and on shutdown.
	 */
	private int operationsCount = 0;
	/**
	 * Remaining budget of new candidates. Each insert decrements it, and inserts stop when it
	 * reaches exactly 0. A negative value never reaches 0, so it works as "no limit". For example,
	 * -1 becomes -2, -3, and so on. updateInfoMap stores any negative value as -1.
	 */
	private int maxItems;
	private boolean finished;
	/**
	 * Counts the calls to finishCrawl that process defunct signatures; used only in the log
	 * message.
	 */
	private int processDefunctSignaturesRound;
	/**
	 * Set by updateEmbeddedContentSeparator. updateInfoMap then records the upgrade in the info
	 * map, so the upgrade does not run again.
	 */
	private boolean embeddedContentUpdated;
	private AliasProcessor aliasProcessor;
	private DedupeProcessor dedupeProcessor;

	// access
	private StoreAccessor accessor;

	// persistent state
	int crawlCycle;
	ConcurrentMap<String, Object> infoMap;
	ConcurrentMap<String, CrawlItem> candidateItemsMap;
	ConcurrentMap<String, CrawlItem> finishedItemsMap;
	ConcurrentMap<String, CrawlItem> errorItemsMap;
	ConcurrentMap<String, DeleteItem> deletedItemsMap;
	ConcurrentMap<String, AliasTarget> aliasMap;
	ConcurrentMap<String, Aliases> inverseAliasMap;
	ConcurrentMap<Long, String> signaturesMap;
	/**
	 * Batch ID to candidate IDs. An empty list fills a gap between used batch IDs, so that batch
	 * numbers form a continuous range.
	 */
	ConcurrentMap<Long, List<String>> candidateBatchesMap;
	/**
	 * Keyed by signature hash, like signaturesMap. Its contents are handled by the dedupe
	 * processor.
	 */
	ConcurrentMap<Long, AliasTargetMap> defunctSignaturesMap;

	/*=============
      CONSTRUCTORS
	 =============*/
	public CrawlDB(Store store) {
		// Config, crawler and counters stay null here, so the null checks on config and counters
		// in open and updateInfoMap take effect.
		this.store = store;
		this.readOnly = true;
	}

	/**
	 * Reads every crawl setting from the crawler's config. Values read with no default depend on
	 * the config to supply them.
	 */
	public CrawlDB(Crawler crawler, Store store) throws ComponentInitException {
		this.crawler = crawler;
		this.store = store;
		this.config = this.crawler.getConfig();
		this.counters = this.crawler.getCounters();
		this.maxDepth = config.getGlobalInteger("depth");
		this.maxItems = config.getGlobalInteger("maxItems");
		this.chunkSize = config.getGlobalInteger("chunkSize");
		this.hasDedupe = config.getGlobalBoolean("dedupe");
		this.hasDelete = config.getGlobalBoolean("delete");
		this.forceRefresh = config.getGlobalBoolean("forceRefresh");
		// The config value wins. Otherwise the system property is used, and it defaults to "true".
		this.forceRefreshClearSignatures = config.getGlobalBoolean("forceRefreshClearSignatures", Boolean.valueOf(System.getProperty(FORCE_REFRESH_CLEAR_SIGNATURES_PROP, "true")));
		this.retainOutlinks = config.getGlobalBoolean("retainOutlinks", false);
		this.trackEmbeddedIDs = config.getGlobalBoolean("trackEmbeddedIDs", true);
		this.deleteErrorsAfter = config.getGlobalInteger("deleteErrorsAfter");
		this.reevaluateCrawlDBOnStart = config.getGlobalBoolean("reevaluateCrawlDBOnStart", false);
		this.failFastOnStartLinkFailure = config.getGlobalBoolean("failFastOnStartLinkFailure");
        this.diagnosticMode = config.getGlobalBoolean("diagnosticMode", false);
		this.commitAfterItems = config.getGlobalLong("commitAfterItems");
		this.aliasProcessor = new AliasProcessor(this.config);
		this.dedupeProcessor = new DedupeProcessor(this.config);
		this.readOnly = false;
	}

	/**
	 * Sets all state directly, with no config, crawler or counters. open() then uses the
	 * startLinks given here and fails if they are null or empty. The processors are not linked to
	 * this database until open() is called.
	 */
	public CrawlDB(Store store,
				   String[] startLinks,
				   int maxDepth,
				   int chunkSize,
				   boolean hasDedupe,
				   boolean hasDelete,
				   boolean forceRefresh,
				   boolean forceRefreshClearSignatures,
				   boolean reevaluateCrawlDBOnStart,
				   boolean retainOutlinks,
				   boolean trackEmbeddedIDs,
				   int deleteErrorsAfter,
				   boolean failFastOnStartLinkFailure,
				   boolean diagnosticMode,
				   long commitAfterItems,
				   boolean bulkLoadingBatchMap,
				   boolean recrawl,
				   long newBatchID,
				   int operationsCount,
				   int maxItems,
				   boolean finished,
				   int processDefunctSignaturesRound,
				   boolean embeddedContentUpdated,
				   AliasProcessor aliasProcessor,
				   DedupeProcessor dedupeProcessor) {
		this.readOnly = false;
		this.store = store;
		this.startLinks = startLinks;
		this.maxDepth = maxDepth;
		this.chunkSize = chunkSize;
		this.hasDedupe = hasDedupe;
		this.hasDelete = hasDelete;
		this.forceRefresh = forceRefresh;
		this.forceRefreshClearSignatures = forceRefreshClearSignatures;
		this.reevaluateCrawlDBOnStart = reevaluateCrawlDBOnStart;
		this.retainOutlinks = retainOutlinks;
		this.trackEmbeddedIDs = trackEmbeddedIDs;
		this.deleteErrorsAfter = deleteErrorsAfter;
		this.failFastOnStartLinkFailure = failFastOnStartLinkFailure;
        this.diagnosticMode = diagnosticMode;
        this.commitAfterItems = commitAfterItems;
		this.bulkLoadingBatchMap = bulkLoadingBatchMap;
		this.recrawl = recrawl;
        this.newBatchID = newBatchID;
        this.operationsCount = operationsCount;
        this.maxItems = maxItems;
        this.finished = finished;
        this.processDefunctSignaturesRound = processDefunctSignaturesRound;
        this.embeddedContentUpdated = embeddedContentUpdated;
		this.aliasProcessor = aliasProcessor;
        this.dedupeProcessor = dedupeProcessor;
	}

	public synchronized void open() throws ComponentInitException, StoreException {
		// Order matters: the store must be open before the info map is read, and the maps must be
		// loaded before initItems seeds or recycles items.
		this.openStore();

		// When a config is present, its start links replace any set through the constructor or
		// setStartLinks.
		if (null != config) {
			startLinks = config.getGlobalStringArray("startLinks");
		}
		if (null == startLinks || 0 == startLinks.length) {
			throw new ComponentInitException("startLinks is null or empty");
		}

		// init the info map
		LOG.info("Initializing crawlDB tables.");
		// initMaps may remove every map in the store if the start links changed since the last
		// run. It may also turn on re-evaluation because immutable settings changed.
		this.initMaps();

		// init the items
		LOG.info("Loading the crawlDB tables: {}", store.toString());
		// The processors need this instance before initItems runs, because a recrawl calls
		// aliasProcessor.expireAliases from there.
		if (null != aliasProcessor) {
			aliasProcessor.setCrawlDBAndCounters(this, counters);
		}
		if (null != dedupeProcessor) {
			dedupeProcessor.setCrawlDBAndCounters(this, counters);
		}
		this.initItems();
		// a recrawl re-creates the maps: hand the processors the new ones
		if (null != aliasProcessor) {
			aliasProcessor.setCrawlDBAndCounters(this, counters);
		}
		if (null != dedupeProcessor) {
			dedupeProcessor.setCrawlDBAndCounters(this, counters);
		}

		// re-evaluate all stored items if re-eval is specified
		if (reevaluateCrawlDBOnStart) {
			reevaluateCrawlDB();
		}

		// init the batches
		if (isBulkLoadConnector()) {
			bulkInitItemBatches();
		} else {
			initItemBatches();
		}

		LOG.info("Initialized crawldb: {}", store.toString());
	}

	void openStore() throws StoreException {
		store.open();
	}

	/**
	 * Throws away the current batch map and regroups the candidates map into batches. newBatchID
	 * starts again after the highest candidate batch ID.
	 */
	public synchronized void reopen() throws StoreException {
		candidateBatchesMap = store.makeNewMap(CANDIDATE_BATCHES_MAP,
		                                       Serializer.LONG,
		                                       Store.SERIALIZER_JAVA);

		this.initItemBatches();
	}

	public synchronized boolean isOpen() throws StoreException {
		return store.isOpen();
	}

	// only the commit lock is held while persisting, not the item lock
	public synchronized void persist() throws StoreException {
		if (this.readOnly) {
			return;
		}

		synchronized (this.commitLock) {
			this.store.persist();
		}
	}

	/**
	 * Builds a complete new info map from the current fields and hands it to the store. The map
	 * the store returns replaces the infoMap field.
	 */
	public synchronized void updateInfoMap() throws StoreException {
		if (this.readOnly) {
			return;
		}

		// update the known info
		Map<String, Object> infoMap = new HashMap<>();
		infoMap.put(INFO_MAP_MAJOR_VERSION, Version.CURRENT.getMajorVersion());
		infoMap.put(INFO_MAP_MINOR_VERSION, Version.CURRENT.getMinorVersion());
		infoMap.put(INFO_MAP_CURRENT_CRAWL_CYCLE, this.crawlCycle);
		// The completed-cycle key is added only after finishCrawl has set finished. A crawl
		// stopped earlier therefore resumes its cycle on the next open instead of starting a new
		// one.
		if (this.finished) {
			infoMap.put(INFO_MAP_COMPLETED_CRAWL_CYCLE, this.crawlCycle);
		}
		infoMap.put("startLinks", this.startLinks);
		// Any negative budget is written as -1, so a later resume still reads a value that never
		// counts down to 0.
		infoMap.put("maxItems", maxItems < 0 ? -1 : this.maxItems);
		if (null != counters) {
			for (String c : counters.getCounterNames()) {
				infoMap.put(c, counters.get(c));
			}
		}
		if (null != config) {
			Object[] immutablePropValues = new Object[IMMUTABLE_PROPS.length];
			for (int i = 0; i < immutablePropValues.length; i++) {
				immutablePropValues[i] = config.getGlobal(IMMUTABLE_PROPS[i]);
			}
			infoMap.put(IMMUTABLE_PROPS_KEY, immutablePropValues);
			// Once the separator upgrade is recorded, it is copied forward from the previous info
			// map on every later update.
			if (this.embeddedContentUpdated || (null != this.infoMap && this.infoMap.containsKey(INFO_MAP_EMBEDDED_CONTENT_UPDATED))) {
				infoMap.put(INFO_MAP_EMBEDDED_CONTENT_UPDATED, true);
			}
		}
		this.infoMap = this.store.putInfoMap(infoMap);
	}

	/**
	 * The accessor is created on the first call. Later calls return the same instance and ignore
	 * maxEntries.
	 */
	public synchronized StoreAccessor getAccessor(int maxEntries) throws StoreException {
		if (null == accessor) {
			accessor = new StoreAccessor(store, maxEntries);
		}
		return accessor;
	}

	/**
	 * An error from closing the store is held back until the accessor close has been tried; that
	 * error is then thrown. Errors from the accessor are only logged.
	 */
	public synchronized void shutdown() throws StoreException {
		StoreException e = null;

		synchronized (lock) {
			if (store.isOpen()) {
				try {
					// The batch map is replaced with an empty one before closing. The next open
					// then rebuilds it from the candidates map.
					candidateBatchesMap = store.makeNewMap(CANDIDATE_BATCHES_MAP,
					                                       Serializer.LONG,
					                                       Store.SERIALIZER_JAVA);
					operationsCount = 0;
					closeStore();
					store.shutdown();
				} catch (StoreException ex1) {
					e = ex1;
				}

				try {
					if (null != accessor) {
						accessor.close();
					}
				} catch (StoreException ex2) {
					LOG.warn("Failed to close the crawldb accessor", ex2);
				}
			}
		}

		if (null != e) {
			throw e;
		}
	}

	void closeStore() throws StoreException {
		store.close();
	}

	/*=============
      PUBLIC METHODS
	 =============*/

	public int getCandidatesMapSize() {
		// Returns -1 when the store is closed or reports an error, so callers can tell that case
		// apart from an empty map.
		waitForBulkLoadToFinishIfNeeded();
		try {
			if (!isOpen()) {
				return -1;
			}
			synchronized (commitLock) {
				return candidateItemsMap.size();
			}
		} catch (StoreException e) {
			return -1;
		}
	}

	/**
	 * Returns the smallest batch key, or Long.MAX_VALUE when there are no batches. For example,
	 * with keys {7, 3, 12} the result is 3.
	 */
	public long getFirstBatchID() {
		waitForBulkLoadToFinishIfNeeded();

		long minBatchID = Long.MAX_VALUE;
		synchronized (lock) {
			for (long batchID : candidateBatchesMap.keySet()) {
				if (batchID < minBatchID) {
					minBatchID = batchID;
				}
			}
		}
		return minBatchID;
	}

	public boolean hasMoreBatches() {
		waitForBulkLoadToFinishIfNeeded();

		synchronized (lock) {
			return !candidateBatchesMap.isEmpty();
		}
	}

	/**
	 * Returns null when batchID is not in the batch map, and an empty list for a gap batch. IDs no
	 * longer in the candidates map are skipped. Each item found is marked fetched and put back, so
	 * the map entry holds the updated item.
	 */
	public Collection<FetchItem> getBatch(long batchID) {
		waitForBulkLoadToFinishIfNeeded();

		List<FetchItem> items = null;

		List<String> itemIDs = candidateBatchesMap.get(batchID);
		if (null != itemIDs) {
			if (itemIDs.isEmpty()) {
				return Collections.emptyList();
			}
			items = new ArrayList<>(itemIDs.size());

			// build the batch of items to send
			synchronized (lock) {
				for (String itemID : itemIDs) {
					CrawlItem ci = candidateItemsMap.get(itemID);
					if (null != ci) {
						ci.setFetched(true);
						items.add(new FetchItem(ci));
						this.candidateItemsMap.put(ci.getID(), ci);
					}
				}
			}
		}

		return items;
	}

	/**
	 * Polls once a second while a bulk import runs. If interrupted, it sets the interrupt flag
	 * again and returns without waiting further.
	 */
	private void waitForBulkLoadToFinishIfNeeded() {
		while(bulkLoadingBatchMap) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Removing a batch counts as one operation toward the next commit.
	 */
	public void removeBatch(long batchID) {
		waitForBulkLoadToFinishIfNeeded();

		synchronized (lock) {
			candidateBatchesMap.remove(batchID);
			commitIfNeeded();
		}
	}

	/**
	 * Changes the collection passed in. Items that were not fetched, and items that are skipped or
	 * deleted, are removed. Items left in the collection feed link discovery and are merged.
	 */
	public void processFetchedItems(Collection<FetchItem> fetchItems) {
		synchronized (lock) {
			int numberOfItemsProcessed = 0;
			int countOfItems = fetchItems.size();
			for (Iterator<FetchItem> itr = fetchItems.iterator(); itr.hasNext(); ) {
				FetchItem fi = itr.next();

				// on large collections, check for a stop request every 10000 items
				if (countOfItems > 10000 && numberOfItemsProcessed++ % 10000 == 0) {
					if (CrawlController.Status.STOPPING.equals(crawler.getCrawlController().getStatus().getCrawlControllerStatus())) {
						LOG.info("Detected status \"STOPPING\" while processing fetched items. Stopping.");
						return;
					} else {
						LOG.info("Processing fetched items on item {} out of {}", numberOfItemsProcessed, countOfItems);
					}
				}

				// remove any non-fetched items (ie, robotsTxts)
				if (!fi.isFetched()) {
					itr.remove();
					continue;
				}

				// Only an error on a batch-0 item (a seeded start link) during the first crawl
				// cycle aborts the crawl.
				if (failFastOnStartLinkFailure && fi.isError() && 0 == fi.getBatchID() && 1 == crawlCycle) {
					throw new RuntimeException("Failed start-link: [ " + fi.getID() + " ]", fi.getError());
				}

				boolean skippable = false;

				// unalias runs only for alias items. The dedupe processor is told whether the item
				// is already skippable.
				skippable |= fi.isAlias() && aliasProcessor.unalias(fi);
				skippable |= hasDedupe && dedupeProcessor.dedupe(fi, skippable);

				if (skippable
					|| shouldDelete(fi)) {
					// An item that was never emitted or deleted has nothing to remove downstream,
					// so only its error is recorded. Otherwise a delete is needed.
					if (!fi.isDeleted() && !fi.isEmitted()) {
						if (fi.isError()) {
							errorItemsMap.put(fi.getID(), fi.getCrawlItem());
						}
					} else {
						// IDs with the bulk-delete marker added by the incremental import are
						// deleted right away through the crawler, rather than queued in the
						// deleted map.
						if (fi.getID().contains(";;_LW_BULK_DELETE")) {
							crawler.doDelete(Arrays.asList(new DeleteItem(fi.getCrawlItem())));
						} else {
							deletedItemsMap.put(fi.getID(), new DeleteItem(fi.getCrawlItem()));
						}
					}
					// Integer embedded parents are passed with null ranges, so each parent ID is
					// deleted as a whole.
					clearEmbedded(fi.getCrawlItem(),
					              fi.getEmbeddedIDs(),
					              fi.getDiscardedEmbeddedIDs(),
					              null,
					              getRangedIntegerEmbeddedIDs(fi.getIntegerEmbeddedIDs()));
					candidateItemsMap.remove(fi.getID());
					itr.remove();
				} else if (fi.isAlias() && fi.isEmitted()) {
					deletedItemsMap.put(fi.getID(), new DeleteItem(fi.getCrawlItem()));
				}
			}

			// Only items that survived the filtering loop are scanned for links.
			if (!fetchItems.isEmpty()) {
				findNewCandidates(fetchItems);

				for (FetchItem fi : fetchItems) {
					if (fi.isAlias()) {
						// reset the emitted date of aliases
						fi.setEmittedDate(0L);
					}
					fi.merge(retainOutlinks);
				}
			}
		}
	}

	/**
	 * Works only when dedupe and embedded-ID tracking are both on. Otherwise it returns an empty
	 * set and leaves the items untouched. Duplicates are removed from the given collection, and
	 * their IDs are returned.
	 */
	public Set<String> processEmbeddedItems(Collection<EmbeddedFetchItem> items) {
		Set<String> skippables = new HashSet<>();
		if (hasDedupe && trackEmbeddedIDs) {
			synchronized (lock) {
				for (Iterator<EmbeddedFetchItem> itr = items.iterator(); itr.hasNext(); ) {
					EmbeddedFetchItem eFI = itr.next();
					if (!eFI.isError()
					    && eFI.isDedupeable()
					    && dedupeProcessor.dedupeEmbedded(eFI)) {
						skippables.add(eFI.getID());
						itr.remove();
					}
				}
			}
		}
		return skippables;
	}

	/**
	 * Embedded items (ID containing '^') never leave the candidate flow here: only their errors
	 * are recorded. Other items take over the depth, link flag and embedded IDs of their candidate
	 * entry, which is looked up by original ID. They then move to the error or finished map.
	 */
	public void finishItems(Collection<CrawlItem> ciColl) {
		synchronized (lock) {
			for (CrawlItem ci : ciColl) {
				if (isEmbedded(ci)) {
					if (ci.isError()) {
						errorItemsMap.put(ci.getID(), ci);
					}
					continue;
				}
				CrawlItem ciCandidate = candidateItemsMap.get(ci.getOrigID());

				// The identity check skips copying when the finished item is the candidate object
				// itself.
				if (null != ciCandidate && ci != ciCandidate) {
					ci.setDepth(ciCandidate.getDepth());
					if (ciCandidate.isLinked()) {
						ci.link();
					}
					if (ciCandidate.hasEmbeddedIDs()) {
						ci.setEmbeddedIDs(ciCandidate.getEmbeddedIDs());
					}
					if (ciCandidate.hasDiscardedEmbeddedIDs()) {
						ci.setDiscardedEmbeddedIDs(ciCandidate.getDiscardedEmbeddedIDs());
					}
					if (ciCandidate.hasIntegerEmbeddedIDs()) {
						ci.setIntegerEmbeddedIDs(ciCandidate.getIntegerEmbeddedIDs());
					}
				}

				candidateItemsMap.remove(ci.getOrigID());
				// The original ID is cleared before storing, since the item is now keyed by its
				// final ID.
				ci.setOrigID(null);

				// An existing entry with the same ID is kept, and only a new insert counts toward
				// the commit threshold.
				CrawlItem result = (ci.isError() ? errorItemsMap : finishedItemsMap).putIfAbsent(ci.getID(), ci);
				if (result == null) {
					commitIfNeeded();
				}
			}
		}
	}

	/**
	 * Forces the container to be fetched again by zeroing its last-modified time. A finished
	 * container is moved back into the candidates under its original ID.
	 */
	public void resumeContainerStopped(EmbeddedContentContainer container) {
		if (candidateItemsMap.containsKey(container.getContainerOrigID())) {
			CrawlItem item = candidateItemsMap.get(container.getContainerOrigID());
			item.setLastModified(0);
			candidateItemsMap.put(container.getContainerOrigID(), item);
		}
		if (finishedItemsMap.containsKey(container.getContainerFetchedID())) {
			CrawlItem item = finishedItemsMap.remove(container.getContainerFetchedID());
			item.setLastModified(0);
			candidateItemsMap.put(container.getContainerOrigID(), item);
		}
	}

	/**
	 * The parent is looked up in this order: candidates by original ID, then finished and errors
	 * by fetched ID. If none has it, a RuntimeException is thrown.
	 */
	public void finishEmbeddedItems(EmbeddedContentContainer container,
	                                Set<String> ids,
	                                Set<String> discardedIDs,
									Map<String, Integer> integerIDs,
	                                EmbeddedStatus status) {
		synchronized (lock) {
			Map<String, CrawlItem> map;
			String key;
			// is the parent item a candidate?
			if (candidateItemsMap.containsKey(container.getContainerOrigID())) {
				map = candidateItemsMap;
				key = container.getContainerOrigID();
			} else if (finishedItemsMap.containsKey(container.getContainerFetchedID())) {
				map = finishedItemsMap;
				key = container.getContainerFetchedID();
			} else if (errorItemsMap.containsKey(container.getContainerFetchedID())) {
				map = errorItemsMap;
				key = container.getContainerFetchedID();
			} else {
				throw new RuntimeException("Unable to locate parent for embedded items: [ " + container.getContainerOrigID() + " -> " + container.getContainerFetchedID() + " ]");
			}

			// The parent is removed first. FINISHED and ERROR put it back under the same key,
			// while STOPPED moves it to the candidates under the item's own ID.
			CrawlItem ci = map.remove(key);
			switch (status) {
				case FINISHED:
					// merge the current and prev embedded counters
					this.mergeEmbeddedIDsOnFinish(ci, ids, discardedIDs, integerIDs);
					map.put(key, ci);
					break;
				case STOPPED:
					// the item gets put back into the candidates map
					this.mergeEmbeddedIDsOnNonFinish(ci, ids, discardedIDs, integerIDs);
					candidateItemsMap.put(ci.getID(), ci);
					break;
				case ERROR:
					// stay in the same map
					this.mergeEmbeddedIDsOnNonFinish(ci, ids, discardedIDs, integerIDs);
					map.put(key, ci);
					break;
			}
		}
	}

	/**
	 * Returns false while the dedupe processor reports defunct signatures still to process, so the
	 * caller must call again. Deletion runs only in the call that returns true.
	 */
	public boolean finishCrawl() {
		finished = true;
		if (hasDedupe) {
			synchronized (lock) {
				LOG.info("Processing defunct signatures... (round {})", ++processDefunctSignaturesRound);
				// returns true if there are still defunct signatures to process
				finished = !dedupeProcessor.processDefunctSignatures();
			}
		}

		// When dedupe is on, this is reached only after the defunct signatures are done, so
		// deletions include those expired during that processing.
		if (finished && hasDelete) {
			runDeletion();
		}

		return finished;
	}

	/*==============
     PRIVATE METHODS
	 ==============*/

	private void findNewCandidates(Collection<FetchItem> fetchItems) {
		// A dump item takes priority over everything else. Only the first one is imported, and no
		// links are taken from any other fetch item in the same call.
		if (!fetchItems.isEmpty()) {
			Optional<FetchItem> optionalDumpFetchItem = fetchItems.stream().filter(this::isDumpFetchItem).findFirst();
			if (optionalDumpFetchItem.isPresent()) {
				FetchItem dumpFetchItem = optionalDumpFetchItem.get();
				// A dump item has exactly one link. The path is what remains after the prefix and
				// the one character that follows it.
				String dumpImportLine = dumpFetchItem.getLinks().iterator().next();
				if (dumpImportLine.startsWith("_lw_dump_full_import")) {
					File lwDumpImportFile = new File(dumpImportLine.substring("_lw_dump_full_import".length() + 1));
					LOG.info("Starting full crawl bulk load {}", lwDumpImportFile.getAbsolutePath());
					doFullCrawlBulkLoad(dumpFetchItem, lwDumpImportFile);
					LOG.info("Full crawl bulk load {} loaded into the crawlDB.", dumpImportLine);
				} else {
					File lwDumpImportFile = new File(dumpImportLine.substring("_lw_dump_incremental_import".length() + 1));
					LOG.info("Starting incremental crawl bulk load {}", lwDumpImportFile.getAbsolutePath());
					doIncrementalCrawlBulkLoad(dumpFetchItem, lwDumpImportFile);
					LOG.info("Incremental crawl bulk load {} loaded into the crawlDB.", dumpImportLine);
				}
				return;
			}
		}

		List<CrawlItem> newCIs = new ArrayList<>();
		for (FetchItem fi : fetchItems) {
			// A budget of exactly 0 stops discovery for the remaining fetch items.
			if (0 == maxItems) {
				break;
			}

			// Keys of the links map are added as links, and their values become the new
			// candidates' content signatures.
			boolean hasLinks = fi.hasLinks() || fi.hasLinksMap();
			if (hasLinks) {
				List<String> linksList = new ArrayList<>();
				Map<String, String> linksMap = fi.getLinksMap();
				if (fi.hasLinks()) {
					linksList.addAll(fi.getLinks());
				}
				if (linksMap != null) {
					linksList.addAll(linksMap.keySet());
				}

				// only emit links within the max depth
				if (!isLegalDepth(fi.getDepth() + 1)) {
                    if (diagnosticMode) {
						for (String link : linksList) {
							LOG.info("Link is too deep ({} > max-depth={}): {}", fi.getDepth() + 1, maxDepth, link);
						}
					}
					continue;
				}

				// A link already known as a candidate, finished or error item only has its depth
				// and link flag updated. A known alias updates its alias target. Canonical alias
				// targets and deleted IDs are never added again.
				for (String link : linksList) {
					if (candidateItemsMap.containsKey(link)) {
						updateExistingCI(candidateItemsMap, link, fi.getDepth() + 1);
						continue;
					}
					if (finishedItemsMap.containsKey(link)) {
						updateExistingCI(finishedItemsMap, link, fi.getDepth() + 1);
						continue;
					}
					if (errorItemsMap.containsKey(link)) {
						updateExistingCI(errorItemsMap, link, fi.getDepth() + 1);
						continue;
					}
					if (aliasMap.containsKey(link)) {
						updateAliasMap(link, fi.getFetchedID(), fi.getDepth() + 1);
						continue;
					}
					if (inverseAliasMap.containsKey(link)) {
						continue;
					}
					if (deletedItemsMap.containsKey(link)) {
						continue;
					}

					CrawlItem newCI = new CrawlItem(link, fi.getFetchedID());
					newCI.setDepth(fi.getDepth() + 1);
					if (linksMap != null && linksMap.containsKey(link)) {
						newCI.setContentSignature(linksMap.get(link));
					}
					newCIs.add(newCI);
					// Stops this item's links when the budget is used up. The check above then
					// stops the remaining fetch items.
					if (0 == --maxItems) {
						break;
					}
				}

				// put the candidates in batches, then clear the list for reuse
				if (!newCIs.isEmpty()) {
					insertCandidateBatch(newCIs);
					newCIs = new ArrayList<>();
				}
			}
		}
	}

	/**
	 * True only for a fetch item with exactly one link, and that link starts with the dump prefix.
	 */
	private boolean isDumpFetchItem(FetchItem fi) {
		return fi.getLinks() != null && fi.getLinks().size() == 1 && fi.getLinks().iterator().next().startsWith("_lw_dump_");
	}

	@SuppressWarnings("unchecked")
	List<String> getBulkImportCsvFormat() {
		return new ArrayList(Arrays.asList((Object[]) config.getGlobal("bulkImportCsvFormat")));
	}

	/**
	 * Replaces both candidate maps with sink-built tree maps. These need keys in ascending order,
	 * so the import file must be sorted by ID. Each line becomes one candidate in its own batch.
	 * An ID out of order is logged and skipped. A batch key out of order fails the whole import.
	 */
	private void doFullCrawlBulkLoad(FetchItem fetchItem, File lwDumpImportFile) {
		bulkLoadingBatchMap = true;
		List<String> bulkImportCsvFormat = getBulkImportCsvFormat();
		LineIterator lineIterator = null;
		try {
			store.removeMap(CANDIDATES_MAP);
			store.removeMap(CANDIDATE_BATCHES_MAP);
			DB.TreeMapSink<Long, List<String>> candidateBatchesSink = store.createSink(CANDIDATE_BATCHES_MAP, Serializer.LONG, Store.SERIALIZER_JAVA);
			DB.TreeMapSink<String, CrawlItem> candidateItemsSink = store.createSink(CANDIDATES_MAP, Serializer.STRING, Store.SERIALIZER_JAVA);
			int idx = 0;
			lineIterator = FileUtils.lineIterator(lwDumpImportFile);
			String previousId = null;
			while (lineIterator.hasNext()) {
				String nextCsvLine = lineIterator.nextLine();
				// Lines without a tab cannot hold both an ID and an operation, so they are skipped
				// before they are counted.
				if (!StringUtils.contains(nextCsvLine, "\t")) {
					continue;
				}
				if (idx++ % 10000 == 0) {
					LOG.info("Dump import of candidate item batches on item {}", idx);
				}
				String[] columns = StringUtils.split(nextCsvLine, '\t');
				if (columns.length < 2) {
					continue;
				}
				String id = columns[0];
				String operation = columns[1];
				// Builds a JSON-like signature from the extra columns. For example, format [size,
				// date] and columns "a", "ADD", "10", "x" give {"size":"10", "date":"x"}.
				StringBuilder sig = new StringBuilder("{");
				for (int i = 2; i < columns.length; i++) {
					if (i != 2) {
						sig.append(", ");
					}
					sig.append("\"").append(bulkImportCsvFormat.get(i - 2)).append("\":\"").append(columns[i]).append("\"");
				}
				sig.append("}");
				CrawlItem ci = new CrawlItem(id, fetchItem.getFetchedID());

				ci.setContentSignature(sig.toString());
				ci.setDepth(fetchItem.getDepth() + 1);

				// Only a duplicate that directly follows the same ID is dropped, which is enough
				// for input sorted by ID.
				if (ci.getID().equals(previousId)) {
					continue;
				}

				previousId = ci.getID();

				// A batch number is used up even if the candidate sink rejects the ID below.
				long batchID = newBatchID++;
				List<String> batch = new ArrayList<>(1);

				if (-1 == ci.getBatchID()) {
					ci.setBatchID(batchID);
				}

				batch.add(ci.getID());

				try {
					candidateItemsSink.put(ci.getID(), ci);
				} catch (DBException.NotSorted notSortedEx) {
					LOG.error("ID {} is out of order. Not indexing it.", ci.getID(), notSortedEx);
					continue;
				}

				try {
					candidateBatchesSink.put(batchID, batch);
				} catch (DBException.NotSorted notSortedEx) {
					LOG.error("ID {} is out of order", ci.getID(), notSortedEx);
					throw new RuntimeException(notSortedEx);
				}
			}

			// create() turns the sinks into the live maps. Until then, the fields still point at
			// the removed maps.
			this.candidateItemsMap = candidateItemsSink.create();
			candidateBatchesMap = candidateBatchesSink.create();

		} catch (final Exception e) {
			LOG.error("Could not dump import", e);
			try {
				// the candidate maps were removed: they start again empty
				this.candidateItemsMap = store.makeNewMap(CANDIDATES_MAP, Serializer.STRING, Store.SERIALIZER_JAVA);
				candidateBatchesMap = store.makeNewMap(CANDIDATE_BATCHES_MAP, Serializer.LONG, Store.SERIALIZER_JAVA);
			} catch (StoreException se) {
				e.addSuppressed(se);
			}
			throw new RuntimeException("Could not dump import " + lwDumpImportFile, e);
		} finally {
			IOUtils.closeQuietly(lineIterator);
			// Cleared whether or not the import succeeded, so waiting readers are released.
			bulkLoadingBatchMap = false;
		}
	}

	/**
	 * Uses ordinary store maps, so the input does not have to be sorted. DELETE lines get an ID
	 * with a marker suffix that processFetchedItems sends straight to the crawler's delete. The
	 * import file is deleted only after every line has been read.
	 */
	private void doIncrementalCrawlBulkLoad(FetchItem fetchItem, File lwDumpImportFile) {
		List<String> bulkImportCsvFormat = getBulkImportCsvFormat();
		bulkLoadingBatchMap = true;
		LineIterator lineIterator = null;
		try {
			store.removeMap(CANDIDATES_MAP);
			store.removeMap(CANDIDATE_BATCHES_MAP);
			this.candidateItemsMap = store.makeNewMap(CANDIDATES_MAP, Serializer.STRING, Store.SERIALIZER_JAVA);
			this.candidateBatchesMap = store.makeNewMap(CANDIDATE_BATCHES_MAP, Serializer.LONG, Store.SERIALIZER_JAVA);
			int idx = 0;
			lineIterator = FileUtils.lineIterator(lwDumpImportFile);
			String previousId = null;
			while (lineIterator.hasNext()) {
				// Unlike the full import, this counter also counts lines that are skipped below.
				if (idx++ % 10000 == 0) {
					LOG.info("Dump import of candidate item batches on item {}", idx);
				}
				String incLine = lineIterator.nextLine();
				if (!StringUtils.contains(incLine, "\t")) {
					continue;
				}
				String[] columns = StringUtils.split(incLine, '\t');
				if (columns.length < 2) {
					continue;
				}
				String id = columns[0];
				String operation = columns[1];
				// The operation is compared without regard to case, and any other value is treated
				// as an add.
				boolean isDelete = "DELETE".equalsIgnoreCase(operation);
				StringBuilder sig = new StringBuilder("{");
				for (int i = 2; i < columns.length; i++) {
					if (i != 2) {
						sig.append(", ");
					}
					sig.append("\"").append(bulkImportCsvFormat.get(i - 2)).append("\":\"").append(columns[i]).append("\"");
				}
				sig.append("}");
				if (isDelete) {
					id = id + ";;_LW_BULK_DELETE";
				}
				CrawlItem ci = new CrawlItem(id, fetchItem.getFetchedID());
				ci.setContentSignature(sig.toString());
				ci.setDepth(fetchItem.getDepth() + 1);

				if (ci.getID().equals(previousId)) {
					continue;
				}

				previousId = ci.getID();

				long batchID = newBatchID++;
				List<String> batch = new ArrayList<>(1);

				if (-1 == ci.getBatchID()) {
					ci.setBatchID(batchID);
				}

				batch.add(ci.getID());

				LOG.debug("Inserting bulk batch id {} crawl item {}", batchID, ci.getID());

				// Both puts go into live maps, so a failure midway leaves the lines already read
				// in place.
				this.candidateItemsMap.put(ci.getID(), ci);
				this.candidateBatchesMap.put(batchID, batch);
			}
			lineIterator.close();
			// the import file is kept when the import fails
			FileUtils.deleteQuietly(lwDumpImportFile);
		} catch (final Exception e) {
			LOG.error("Could not dump import", e);
			throw new RuntimeException("Could not dump import " + lwDumpImportFile, e);
		} finally {
			IOUtils.closeQuietly(lineIterator);
			bulkLoadingBatchMap = false;
		}
	}

	/**
	 * Sends pending deletes in chunks of chunkSize. For example, 1200 pending items with chunkSize
	 * 500 give calls of 500, 500 and 200, minus any skipped items. Entries whose ID is in the
	 * finished map are dropped without a delete, and entries already deleted are left as they are.
	 */
	private void runDeletion() {
		if (deletedItemsMap.isEmpty()) {
			return;
		}

		LOG.info("Running deletion...");
		int remaining = deletedItemsMap.size();
		DeleteItemFutures diFutures = new DeleteItemFutures();
		for (Iterator<DeleteItem> diItr = deletedItemsMap.values().iterator(); diItr.hasNext(); ) {
			List<DeleteItem> deletes = new ArrayList<>(Math.min(chunkSize, remaining));
			for (; diItr.hasNext() && deletes.size() < chunkSize; ) {
				DeleteItem di = diItr.next();
				if (finishedItemsMap.containsKey(di.getID())) {
					diItr.remove();
				} else if (!di.isDeleted()) {
					deletes.add(di);
				}
				remaining--;
			}
			if (!deletes.isEmpty()) {
				diFutures.add(crawler.doDelete(deletes));
			}
		}

		// Polls every 100 ms until every future has completed, storing the returned delete items
		// back into the deleted map.
		for (; !diFutures.isEmpty(); ) {
			// keep the loop tight, but not too tight
			Utils.sleep(100);
			for (Iterator<Future<Collection<DeleteItem>>> dfItr = diFutures.iterator(); dfItr.hasNext(); ) {
				Future<Collection<DeleteItem>> diFuture = dfItr.next();
				if (diFuture.isDone()) {
					try {
						Collection<DeleteItem> deletes = diFuture.get();
						for (DeleteItem di : deletes) {
							deletedItemsMap.put(di.getID(), di);
						}
						dfItr.remove();
					} catch (InterruptedException
							| ExecutionException e) {
						// Any failed or interrupted delete call aborts the crawl, and the
						// remaining futures are not waited for.
						throw new RuntimeException(e);
					}
				}
			}
		}
	}

	/**
	 * With a stored info map, a start-link change clears the store, and otherwise the immutable
	 * settings are compared. Without one, a writable instance writes and persists a new info map
	 * at once.
	 */
	void initMaps() throws StoreException {
		infoMap = this.store.getInfoMap();
		if (null != infoMap) {
			// make sure the 'startLinks' match
			boolean cleared = checkStartLinks();
			if(!cleared) {
				checkImmutableConfig();
			}
		} else if (!this.readOnly) {
			// populate the infoMap for the first time
			this.updateInfoMap();
			this.persist();
		}

		// Maps are loaded after the possible clearing, so a cleared store gets new, empty maps.
		loadMaps();

		// this must be done after the info map has possibly been cleared
		candidateBatchesMap = this.store.makeNewMap(CANDIDATE_BATCHES_MAP,
		                                            Serializer.LONG,
		                                            Store.SERIALIZER_JAVA);

		// A new crawl has no cycle key, and crawlCycle then stays at 0.
		if (infoMap != null && infoMap.containsKey(INFO_MAP_CURRENT_CRAWL_CYCLE)) {
			crawlCycle = (int) infoMap.get(INFO_MAP_CURRENT_CRAWL_CYCLE);
		}

		if (!this.readOnly) {
			// The separator upgrade runs only when the named system property is "true" and the
			// upgrade has not been recorded yet.
			if ("true".equals(System.getProperty("com.ixsadex.connectors.upgrade3xEmbeddedContent")) && !infoMap.containsKey(INFO_MAP_EMBEDDED_CONTENT_UPDATED)) {
				this.updateEmbeddedContentSeparator();
			}
			this.persist();
		}
	}

	@SuppressWarnings("unchecked")
	void loadMaps() throws StoreException {
		this.aliasMap = this.store.hasMap(ALIAS_MAP) ?
		                this.store.getMap(ALIAS_MAP,
		                                  Serializer.STRING,
		                                  Store.SERIALIZER_JAVA) :
		                this.store.makeNewMap(ALIAS_MAP,
		                                      Serializer.STRING,
		                                      Store.SERIALIZER_JAVA);
		this.inverseAliasMap = this.store.hasMap(INVERSE_ALIAS_MAP) ?
		                       this.store.getMap(INVERSE_ALIAS_MAP,
		                                         Serializer.STRING,
		                                         Store.SERIALIZER_JAVA) :
		                       this.store.makeNewMap(INVERSE_ALIAS_MAP,
		                                             Serializer.STRING,
		                                             Store.SERIALIZER_JAVA);
		this.candidateItemsMap = this.store.hasMap(CANDIDATES_MAP) ?
		                         this.store.getMap(CANDIDATES_MAP,
		                                           Serializer.STRING,
		                                           Store.SERIALIZER_JAVA) :
		                         this.store.makeNewMap(CANDIDATES_MAP,
		                                               Serializer.STRING,
		                                               Store.SERIALIZER_JAVA);
		this.finishedItemsMap = this.store.hasMap(FINISHED_MAP) ?
		                        this.store.getMap(FINISHED_MAP,
		                                          Serializer.STRING,
		                                          Store.SERIALIZER_JAVA) :
		                        this.store.makeNewMap(FINISHED_MAP,
		                                              Serializer.STRING,
		                                              Store.SERIALIZER_JAVA);
		this.errorItemsMap = this.store.hasMap(ERRORS_MAP) ?
		                     this.store.getMap(ERRORS_MAP,
		                                       Serializer.STRING,
		                                       Store.SERIALIZER_JAVA) :
		                     this.store.makeNewMap(ERRORS_MAP,
		                                           Serializer.STRING,
		                                           Store.SERIALIZER_JAVA);
		this.signaturesMap = this.store.hasMap(SIGNATURES_MAP) ?
		                     this.store.getMap(SIGNATURES_MAP,
		                                       Serializer.LONG,
		                                       Serializer.STRING) :
		                     this.store.makeNewMap(SIGNATURES_MAP,
		                                           Serializer.LONG,
		                                           Serializer.STRING);
		this.defunctSignaturesMap = this.store.hasMap(DEFUNCT_SIGNATURES_MAP) ?
		                            this.store.getMap(DEFUNCT_SIGNATURES_MAP,
		                                              Serializer.LONG,
		                                              Store.SERIALIZER_JAVA) :
		                            this.store.makeNewMap(DEFUNCT_SIGNATURES_MAP,
		                                                  Serializer.LONG,
		                                                  Store.SERIALIZER_JAVA);
		this.deletedItemsMap = this.store.hasMap(DELETED_MAP) ?
		                       this.store.getMap(DELETED_MAP,
		                                         Serializer.STRING,
		                                         Store.SERIALIZER_JAVA) :
		                       this.store.makeNewMap(DELETED_MAP,
		                                             Serializer.STRING,
		                                             Store.SERIALIZER_JAVA);
	}

	/**
	 * Chooses among three paths: a new crawl seeds the start links, a completed cycle starts a
	 * recrawl, and an unfinished cycle restores counters and the budget. In every case the info
	 * map is then written and persisted.
	 */
	void initItems() throws StoreException {
		if (this.readOnly) {
			return;
		}

		// insert the start links if this is a new crawl
		if (0 == crawlCycle) {
			insertStartLinks(candidateItemsMap);
			crawlCycle = 1;
		} else {
			int completedCrawlCycle = 0;
			if (infoMap.containsKey(INFO_MAP_COMPLETED_CRAWL_CYCLE)) {
				completedCrawlCycle = (int) infoMap.get(INFO_MAP_COMPLETED_CRAWL_CYCLE);
			}

			// The last cycle finished, so matching items are recycled from the error and finished
			// maps into a sorted map. That map then becomes the new candidates map.
			if (crawlCycle == completedCrawlCycle) {
				this.recrawl = true;
				// Aliases are expired before recycling, while the alias map is still complete.
				aliasProcessor.expireAliases();
				// recycle at least some of the error/finished items,
				TreeMap<String, CrawlItem> candidateItemsTreeMap = new TreeMap<>();
				insertRecrawlCandidates(errorItemsMap, candidateItemsTreeMap);
				// For a bulk-load connector, the finished map is cut down to the start links that
				// are in it. Only those can be recycled from finished items.
				if (isBulkLoadConnector()) {
					List<CrawlItem> startLinkCrawlItems = Lists.newArrayList();
					for (String startLink : startLinks) {
						CrawlItem startLinkCrawlItem = finishedItemsMap.get(startLink);
						if (startLinkCrawlItem != null) {
							startLinkCrawlItems.add(startLinkCrawlItem);
						}
					}
					finishedItemsMap = store.makeNewMap(FINISHED_MAP, Serializer.STRING, Store.SERIALIZER_JAVA);
					startLinkCrawlItems.forEach(slci -> {
						finishedItemsMap.put(slci.getID(), slci);
					});

				}
				// Error items are recycled first, so they use up the maxItems budget before
				// finished items do.
				insertRecrawlCandidates(finishedItemsMap, candidateItemsTreeMap);
				// or add in any outstanding start links
				if (candidateItemsTreeMap.isEmpty()) {
					insertStartLinks(candidateItemsTreeMap);
				}
				// finally, clear the deleted items, and make sure every start link
				// without a candidate or alias entry is inserted again
				deletedItemsMap.clear();
				Map<String, CrawlItem> m = new HashMap<>();
				for (String startLink : startLinks) {
					if (!candidateItemsTreeMap.containsKey(startLink)
					    && !aliasMap.containsKey(startLink)) {
						CrawlItem ci = new CrawlItem(startLink, null);
						ci.setBatchID(0);
						m.put(ci.getID(), ci);
					}
				}

				// These start links are added through the refresh policy like any other recycled
				// item.
				insertRecrawlCandidates(m, candidateItemsTreeMap);

				// re-create the candidates map
				candidateItemsMap = this.store.makeNewMapFrom(CANDIDATES_MAP,
				                                              Serializer.STRING,
				                                              Store.SERIALIZER_JAVA,
				                                              candidateItemsTreeMap);

				// create the other maps, with the items that are not crawled again
				errorItemsMap = this.store.makeNewMapFrom(ERRORS_MAP,
				                                      Serializer.STRING,
				                                      Store.SERIALIZER_JAVA,
				                                      new TreeMap<>(errorItemsMap));

				// The finished and error maps are rebuilt from sorted copies of the items that
				// were not recycled.
				finishedItemsMap = this.store.makeNewMapFrom(FINISHED_MAP,
				                                         Serializer.STRING,
				                                         Store.SERIALIZER_JAVA,
				                                         new TreeMap<>(finishedItemsMap));

				crawlCycle++;
			} else {
				// continuing an incomplete crawl, restore necessary state
				if (infoMap.containsKey("maxItems")) {
					maxItems = (int) infoMap.get("maxItems");
				}
				for (String counter : LocalCrawlController.COUNTERS) {
					if (!infoMap.containsKey(counter)) {
						LOG.warn("Missing counter in infoMap: '{}'", counter);
					} else {
						counters.set(counter, (long) infoMap.get(counter));
					}
				}

				// continue from the batches map
				candidateBatchesMap = store.makeNewMap(CANDIDATE_BATCHES_MAP,
				                                       Serializer.LONG,
				                                       Store.SERIALIZER_JAVA);
				operationsCount = 0;
			}
		}

		// if dedupe is ever turned off in-between crawl-cycles, make sure the signatures
		// maps are emptied so they don't cause unnecessary recycling of the aliases
		if (!hasDedupe) {
			signaturesMap.clear();
			defunctSignaturesMap.clear();
		}

		// update the infoMap, then persist
		updateInfoMap();
		this.persist();
	}

	/**
	 * Set by the "multiTableCrawlDB" config flag, which defaults to false.
	 */
	private boolean isBulkLoadConnector() {
		return config.getGlobalBoolean("multiTableCrawlDB", false);
	}

	/**
	 * Groups candidate IDs by their batch ID and fills every gap with an empty list. For example,
	 * batch IDs 3 and 6 also give empty batches 4 and 5, and newBatchID becomes 7. If the crawl is
	 * stopping, it returns before anything is put into the batch map.
	 */
	private void initItemBatches() {
		long minBatchID = Long.MAX_VALUE;
		long maxBatchID = Long.MIN_VALUE;

		// The initial capacity is at least 1000 entries.
		Map<Long, List<String>> cbm = new HashMap<>(Math.max(1000, candidateItemsMap.size() / chunkSize));

		int candidateItemsMapIdx = 0;
		int candidateItemsMapSize = candidateItemsMap.size();
		for (CrawlItem ci : candidateItemsMap.values()) {
			if (candidateItemsMapSize > 10000 && candidateItemsMapIdx++ % 10000 == 0) {
				if (CrawlController.Status.STOPPING.equals(crawler.getCrawlController().getStatus().getCrawlControllerStatus())) {
					LOG.info("Detected status \"STOPPING\" while init item batches.");
					return;
				} else {
					LOG.info("Initialization of candidate item batches on item {} out of {}", candidateItemsMapIdx, candidateItemsMapSize);
				}
			}
			// any error candidates need to be forced for reprocessing (unless they are from fetch)
			if (ci.isError() && !ci.getError().getPhase().equals(CrawlPhase.FETCH)) {
				ci.setLastModified(0);
				ci.setContentSignature(null);
				ci.markAsFailedEmit();
				// Written back so the map entry holds the reset error item.
				candidateItemsMap.put(ci.getID(), ci);
			}

			long batchID = ci.getBatchID();

			List<String> batch = cbm.get(batchID);
			if (null == batch) {
				batch = new ArrayList<>();
			}

			batch.add(ci.getID());
			cbm.put(batchID, batch);

			if (batchID < minBatchID) {
				minBatchID = batchID;
			}
			if (batchID > maxBatchID) {
				maxBatchID = batchID;
			}
		}

		// fill the gaps between the batch IDs with empty batches
		for (long i = minBatchID; i < maxBatchID; ++i) {
			if (!cbm.containsKey(i)) {
				cbm.put(i, Collections.<String>emptyList());
			}
		}

		newBatchID = maxBatchID + 1;

		candidateBatchesMap.putAll(cbm);
	}

	/**
	 * For large crawls, writes "batchID<tab>itemID" lines to a file. The file is sorted on disk by
	 * batch number and then read in one pass into a sink. Consecutive lines with the same number
	 * become one batch. The temporary files are deleted whether or not this works, and an
	 * IOException is only logged.
	 */
	private void bulkInitItemBatches() throws StoreException {
		long minBatchID = Long.MAX_VALUE;
		long maxBatchID = Long.MIN_VALUE;

		int candidateItemsMapIdx = 0;
		int candidateItemsMapSize = candidateItemsMap.size();

		File storePath = new File(store.getStorePath());
		storePath.mkdirs();

		File itemBatchCsvUnsorted = new File(storePath, "item-batches-unsorted.csv");
		File itemBatchCsvSorted = new File(storePath, "item-batches-sorted.csv");

		try {
			try(BufferedWriter itemBatchBw = Files.newBufferedWriter(Paths.get(itemBatchCsvUnsorted.getAbsolutePath()))) {
				Iterator<CrawlItem> crawlItemIterator = candidateItemsMap.values().iterator();
				while (crawlItemIterator.hasNext()) {
					CrawlItem ci = crawlItemIterator.next();

					if (candidateItemsMapSize > 10000 && candidateItemsMapIdx++ % 10000 == 0) {
						if (CrawlController.Status.STOPPING.equals(crawler.getCrawlController().getStatus().getCrawlControllerStatus())) {
							LOG.info("Detected status \"STOPPING\" while init item batches. Stopping.");
							return;
						} else {
							LOG.info("Initialization of candidate item batches on item {} out of {}", candidateItemsMapIdx, candidateItemsMapSize);
						}
					}

					long batchId = ci.getBatchID();
					if (batchId < minBatchID) {
						minBatchID = batchId;
					}
					if (batchId > maxBatchID) {
						maxBatchID = batchId;
					}

					// any error candidates need to be forced for reprocessing (unless they are from fetch)
					if (ci.isError() && !ci.getError().getPhase().equals(CrawlPhase.FETCH)) {
						ci.setLastModified(0);
						ci.setContentSignature(null);
						ci.markAsFailedEmit();
						candidateItemsMap.put(ci.getID(), ci);
					}
					itemBatchBw.write(String.format("%d\t%s\n", ci.getBatchID(), ci.getID()));
				}
			}

			// Compares batch numbers as longs, not as text, so 10 sorts after 9. Lines without a
			// tab sort last.
			ExternalSort.sort(itemBatchCsvUnsorted, itemBatchCsvSorted, (lhs, rhs) -> {
				Long lhsLong = lhs.indexOf('\t') == -1 ? Long.MAX_VALUE : Long.parseLong(StringUtils.split(lhs, '\t')[0]);
				Long rhsLong = rhs.indexOf('\t') == -1 ? Long.MAX_VALUE : Long.parseLong(StringUtils.split(rhs, '\t')[0]);
				return lhsLong.compareTo(rhsLong);
			});

			store.removeMap(CANDIDATE_BATCHES_MAP);

			DB.TreeMapSink<Long, List<String>> candidateBatchesSink = store.createSink(CANDIDATE_BATCHES_MAP, Serializer.LONG, Store.SERIALIZER_JAVA);
			try(FileReader itemBatchSortedFr = new FileReader(itemBatchCsvSorted)) {
				LineIterator lineIterator = new LineIterator(itemBatchSortedFr);
				Long batchId = null;
				List<String> nextBatch = Lists.newArrayList();
				candidateItemsMapIdx = 0;
				while (lineIterator.hasNext()) {
					String nextLine = lineIterator.nextLine();
					String[] nextLineSplit = StringUtils.split(nextLine, '\t');
					if (nextLineSplit.length < 2) {
						continue;
					}
					Long nextBatchId = Long.parseLong(nextLineSplit[0]);
					// A new batch number writes out the collected batch and adds empty batches for
					// the skipped numbers. For example, batch 2 followed by 5 also writes empty
					// batches 3 and 4.
					if (batchId != null && !batchId.equals(nextBatchId)) {
						if (candidateItemsMapSize > 10000 && candidateItemsMapIdx++ % 10000 == 0) {
							if (CrawlController.Status.STOPPING.equals(crawler.getCrawlController().getStatus().getCrawlControllerStatus())) {
								LOG.info("Detected status \"STOPPING\" while init item batches. Stopping.");
								return;
							} else {
								LOG.info("Initialization of candidate item batches on item {} out of {}", candidateItemsMapIdx, candidateItemsMapSize);
							}
						}
						candidateBatchesSink.put(batchId, nextBatch);
						for (long i = batchId+1; i < nextBatchId; i++) {
							candidateBatchesSink.put(i, Collections.emptyList());
						}
						nextBatch = Lists.newArrayList();
					}
					nextBatch.add(nextLineSplit[1]);
					batchId = nextBatchId;
				}
				// The last batch has no following line to write it out, so it is written here.
				if (batchId != null && !nextBatch.isEmpty()) {
					candidateBatchesSink.put(batchId, nextBatch);
				}
			}

			newBatchID = maxBatchID + 1;

			candidateBatchesMap = candidateBatchesSink.create();

			// on a recrawl, renumber the non-empty batches from zero
			if (recrawl) {
				Iterator<Map.Entry<Long, List<String>>> batches = ((BTreeMap) candidateBatchesMap).entryIterator();
				SortedMap<Long, List<String>> newCandidateBatches = Maps.newTreeMap();
				long idx = 0;
				while (batches.hasNext()) {
					Map.Entry<Long, List<String>> nextEntry = batches.next();
					if (!nextEntry.getValue().isEmpty()) {
						newCandidateBatches.put(idx++, nextEntry.getValue());
					}
				}
				store.removeMap(CANDIDATE_BATCHES_MAP);
				candidateBatchesSink = store.createSink(CANDIDATE_BATCHES_MAP, Serializer.LONG, Store.SERIALIZER_JAVA);
				candidateBatchesSink.putAll(newCandidateBatches);
				candidateBatchesMap = candidateBatchesSink.create();
			}

			persist();
		} catch (IOException ioe) {
			LOG.error("Could not load item batches", ioe);
		} finally {
			FileUtils.deleteQuietly(itemBatchCsvUnsorted);
			FileUtils.deleteQuietly(itemBatchCsvSorted);
		}
	}

	/**
	 * Rewrites every stored ID with the link rewriter. An item still within depth and allowed by
	 * the link checker is kept, and it is moved to a new key if its ID changed. Any other item has
	 * its signature expired, is queued for deletion if it was emitted, has its embedded content
	 * cleared and is removed.
	 */
	private void reevaluateCrawlDB() {
		LOG.info("Reevaluating the crawldb...");

		int mapSize = candidateItemsMap.size() + finishedItemsMap.size() + errorItemsMap.size();
		int mapIndex = 0;

		for (Map<String, CrawlItem> m : Arrays.asList(candidateItemsMap, finishedItemsMap, errorItemsMap)) {
			for (Iterator<Map.Entry<String, CrawlItem>> itr = m.entrySet().iterator(); itr.hasNext(); ) {
				// Items are counted across all three maps, so the stop check runs every 10000
				// items in total.
				if (mapSize > 10000 && mapIndex++ % 10000 == 0) {
					if (CrawlController.Status.STOPPING.equals(crawler.getCrawlController().getStatus().getCrawlControllerStatus())) {
						LOG.info("Detected status \"STOPPING\" while re-evaluating the crawldb. Stopping.");
						return;
					} else {
						LOG.info("Re-evaluation of crawlDB is on item {} out of {}", mapIndex, mapSize);
					}
				}

				Map.Entry<String, CrawlItem> e = itr.next();
				CrawlItem ci = e.getValue();
				String oID = ci.getID();
				ci.setID(rewriteLink(oID));
				if (isLegalDepth(ci.getDepth()) && isLegalLink(ci.getID())) {
					if (!oID.equals(ci.getID())) {
						m.put(ci.getID(), ci);
						itr.remove();
					}
					continue;
				}
				if (hasDedupe && ci.hasSignature()) {
					dedupeProcessor.expireSignature(ci.getSignature());
				}
				if (ci.isEmitted() && !deletedItemsMap.containsKey(oID)) {
					// delete under the original ID, the one that was emitted
					ci.setID(oID);
					deletedItemsMap.put(ci.getID(), new DeleteItem(ci));
				}
				clearEmbedded(ci,
				              ci.getEmbeddedIDs(),
				              ci.getDiscardedEmbeddedIDs(),
				              null,
				              getRangedIntegerEmbeddedIDs(ci.getIntegerEmbeddedIDs()));
				itr.remove();
			}
		}
	}

	/**
	 * An ID is embedded when it contains '^'.
	 */
	static boolean isEmbedded(CrawlItem ci) {
		return isEmbedded(ci.getID());
	}

	static boolean isEmbedded(String id) {
		return id.contains("^");
	}

	/**
	 * Called for STOPPED and ERROR results. The new ID sets are changed in place to hold the union
	 * with the old ones, and each integer counter keeps the larger value. For example, an old
	 * {p:3} and a new {p:5} give {p:5}. The item's last-modified time and signature are reset, so
	 * it is fetched again.
	 */
	private void mergeEmbeddedIDsOnNonFinish(CrawlItem ci, Set<String> ids, Set<String> discardedIDs, Map<String, Integer> integerIDs) {
		// merge in the prev embedded IDs
		if (ci.hasEmbeddedIDs()) {
			ids.addAll(ci.getEmbeddedIDs());
		}
		if (ci.hasDiscardedEmbeddedIDs()) {
			discardedIDs.addAll(ci.getDiscardedEmbeddedIDs());
		}
		if (ci.hasIntegerEmbeddedIDs()) {
			for (Map.Entry<String, Integer> e : ci.getIntegerEmbeddedIDs().entrySet()) {
				integerIDs.put(e.getKey(), integerIDs.containsKey(e.getKey())
				                           ? Math.max(e.getValue(), integerIDs.get(e.getKey())) : e.getValue());
			}
		}
		ci.setLastModified(0);
		ci.setContentSignature(null);
		ci.setEmbeddedIDs(ids);
		ci.setDiscardedEmbeddedIDs(discardedIDs);
		ci.setIntegerEmbeddedIDs(integerIDs);
	}

	/**
	 * Called for FINISHED results. An integer parent missing from the new counters is marked with
	 * null, meaning the whole parent is deleted. A counter that went down gives the range of stale
	 * children. For example, old 7 and new 4 give [5, 7], which deletes p^5, p^6 and p^7.
	 */
	private void mergeEmbeddedIDsOnFinish(CrawlItem ci, Set<String> ids, Set<String> discardedIDs, Map<String, Integer> integerIDs) {
		// the stale embedded IDs are the previous ones minus the new/discarded ones
		Set<String> prevIDs = new HashSet<>();
		Set<String> prevDiscardedIDs = new HashSet<>();
		Map<String, Integer[]> prevIntegerIDs = new HashMap<>();

		if (ci.hasEmbeddedIDs()) {
			prevIDs.addAll(ci.getEmbeddedIDs());
			prevIDs.removeAll(ids);
		}
		if (ci.hasDiscardedEmbeddedIDs()) {
			prevDiscardedIDs.addAll(ci.getDiscardedEmbeddedIDs());
			prevDiscardedIDs.removeAll(ids);
			prevDiscardedIDs.removeAll(discardedIDs);
		}
		if (ci.hasIntegerEmbeddedIDs()) {
			for (Map.Entry<String, Integer> e : ci.getIntegerEmbeddedIDs().entrySet()) {
				String parent = e.getKey();
				int counter = e.getValue();
				if (!integerIDs.containsKey(parent)) {
					prevIntegerIDs.put(parent, null);
				} else {
					int newCounter = integerIDs.get(parent);
					if (newCounter < counter) {
						prevIntegerIDs.put(parent, new Integer[]{newCounter + 1, counter});
					}
				}
			}
		}

		// prune all the old embedded IDs
		clearEmbedded(ci, prevIDs, prevDiscardedIDs, discardedIDs, prevIntegerIDs);

		// finally, tag the new prev IDs
		ci.setEmbeddedIDs(ids);
		ci.setDiscardedEmbeddedIDs(discardedIDs);
		ci.setIntegerEmbeddedIDs(integerIDs);
	}

	/**
	 * Each previous canonical ID gets its delete queued. Its alias entries are cleared unless it
	 * is now among the discarded IDs. Previously discarded IDs only have their alias entries
	 * cleared. Integer ranges are inclusive, and a null range deletes the parent ID itself.
	 */
	private void clearEmbedded(CrawlItem ci, Set<String> prevIDs, Set<String> prevDiscardedIDs, Set<String> discardedIDs, Map<String, Integer[]> prevIntegerIDs) {
		if (null != prevIDs) {
			for (String prevID : prevIDs) {
				if (null == discardedIDs || !discardedIDs.contains(prevID)) {
					clearEmbeddedID(prevID, true);
				}
				deleteEmbeddedID(ci, prevID);
			}
		}
		if (null != prevDiscardedIDs) {
			for (String prevDiscardedID : prevDiscardedIDs) {
				clearEmbeddedID(prevDiscardedID, false);
			}
		}
		if (null != prevIntegerIDs) {
			for (Map.Entry<String, Integer[]> e : prevIntegerIDs.entrySet()) {
				String parent = e.getKey();
				if (null == e.getValue()) {
					deleteEmbeddedID(ci, parent);
				} else {
					int start = e.getValue()[0];
					int end = e.getValue()[1];
					for (int i = start; i <= end; ++i) {
						deleteEmbeddedID(ci, parent + "^" + i);
					}
				}
			}
		}
	}

	/**
	 * When the ID is itself an alias, it is removed from its target's alias set. For a canonical
	 * ID that has aliases, dedupe expires the shared signature; without dedupe, the aliases and
	 * the inverse entry are removed directly.
	 */
	private void clearEmbeddedID(String embeddedID, boolean isCanonical) {
		AliasTarget at = aliasMap.remove(embeddedID);
		if (null != at) {
			Aliases aliases = inverseAliasMap.get(at.getID());
			aliases.remove(embeddedID);
			inverseAliasMap.put(at.getID(), aliases);
		}
		if (isCanonical) {
			Aliases aliases = inverseAliasMap.get(embeddedID);
			if (null != aliases) {
				if (hasDedupe) {
					dedupeProcessor.expireSignature(aliases.getSignature());
				} else {
					for (String alias : aliases) {
						aliasMap.remove(alias);
					}
					inverseAliasMap.remove(embeddedID);
				}
			}
		}
	}

	/**
	 * Records a delete only when both deletion and embedded-ID tracking are on.
	 */
	private void deleteEmbeddedID(CrawlItem parent, String id) {
		if (hasDelete && trackEmbeddedIDs) {
			CrawlItem dCI = new CrawlItem(id, parent.getID());
			// surface the parent's error status to the embedded items
			if (parent.isError()) {
				dCI.setError(parent.getError());
			}
			deletedItemsMap.put(id, new DeleteItem(dCI));
		}
	}

	/**
	 * Gives null for null input. Otherwise each parent is mapped to a null range, which means
	 * delete the whole parent.
	 */
	private static Map<String, Integer[]> getRangedIntegerEmbeddedIDs(Map<String, Integer> m) {
		Map<String, Integer[]> r = null;
		if (null != m) {
			r = new HashMap<>(m.size());
			for (Map.Entry<String, Integer> me : m.entrySet()) {
				r.put(me.getKey(), null);
			}
		}
		return r;
	}

	/**
	 * Rebuilds every map with '#' replaced by the separator in keys and values. Fixed entries are
	 * collected first and the map is then refilled, because keys change. If two keys become the
	 * same, the entry processed last is kept.
	 */
	private void updateEmbeddedContentSeparator() {
		LOG.info("Updating the embedded-content separator for all crawldb entries ('#' -> '^')...");
		for (ConcurrentMap mapCrawlDb : Arrays.asList(candidateItemsMap,
		                                              finishedItemsMap,
		                                              errorItemsMap,
		                                              deletedItemsMap,
		                                              aliasMap,
		                                              inverseAliasMap,
		                                              signaturesMap,
		                                              candidateBatchesMap,
		                                              defunctSignaturesMap)) {
			if (mapCrawlDb != null) {
				Map replaceMapCrawlDb = new HashMap();
				for (Object eo : mapCrawlDb.entrySet()) {
					Map.Entry e = (Map.Entry) eo;
					Map.Entry fixedE = fixEmbeddedContentSeparator(e);
					replaceMapCrawlDb.put(fixedE.getKey(), fixedE.getValue());
				}
				mapCrawlDb.clear();
				mapCrawlDb.putAll(replaceMapCrawlDb);
			}
		}
		embeddedContentUpdated = true;
	}

	@SuppressWarnings("unchecked")
	public static Map.Entry fixEmbeddedContentSeparator(Map.Entry e) {
		Object k = e.getKey();
		if (k instanceof String) {
			k = fixEmbeddedContentSeparator((String) k);
		}

		Object v = e.getValue();
		if (null != v) {
			if (v instanceof AliasTarget) {
				v = fixEmbeddedContentSeparator((AliasTarget) v);
			} else if (v instanceof AliasTargetMap) {
				v = fixEmbeddedContentSeparator((AliasTargetMap) v);
			} else if (v instanceof CrawlItem) {
				v = fixEmbeddedContentSeparator((CrawlItem) v);
			} else if (v instanceof DeleteItem) {
				v = fixEmbeddedContentSeparator((DeleteItem) v);
			} else if (v instanceof String) {
				v = fixEmbeddedContentSeparator((String) v);
			}
		}

		return new AbstractMap.SimpleEntry(k, v);
	}

	/**
	 * The constructor starts a new age, so incAge is called once for each unit of the old age.
	 */
	private static AliasTarget fixEmbeddedContentSeparator(AliasTarget at) {
		AliasTarget fixedAT = new AliasTarget(fixEmbeddedContentSeparator(at.getID()),
		                                      at.getParentID(),
		                                      at.getBatchID(),
		                                      at.getDepth());
		for (int i = 0; i < at.getAge(); ++i) {
			fixedAT.incAge();
		}

		return fixedAT;
	}

	private static AliasTargetMap fixEmbeddedContentSeparator(AliasTargetMap atm) {
		AliasTargetMap fixedATM = new AliasTargetMap(atm.size());
		for (Map.Entry<String, AliasTarget> e : atm.entrySet()) {
			fixedATM.put(fixEmbeddedContentSeparator(e.getKey()),
			             fixEmbeddedContentSeparator(e.getValue()));
		}

		return fixedATM;
	}

	/**
	 * Changes the item in place and returns the same object.
	 */
	private static CrawlItem fixEmbeddedContentSeparator(CrawlItem ci) {
		if (ci.hasEmbeddedIDs()) {
			ci.setEmbeddedIDs(fixEmbeddedContentSeparator(ci.getEmbeddedIDs()));
		}
		if (ci.hasDiscardedEmbeddedIDs()) {
			ci.setDiscardedEmbeddedIDs(fixEmbeddedContentSeparator(ci.getDiscardedEmbeddedIDs()));
		}
		if (ci.hasIntegerEmbeddedIDs()) {
			Map<String, Integer> integerIDs = ci.getIntegerEmbeddedIDs();
			Map<String, Integer> fixedIntegerIDs = new HashMap<>(integerIDs.size());
			for (Map.Entry<String, Integer> e : integerIDs.entrySet()) {
				fixedIntegerIDs.put(fixEmbeddedContentSeparator(e.getKey()), e.getValue());
			}
			ci.setIntegerEmbeddedIDs(fixedIntegerIDs);
		}

		return ci;
	}

	/**
	 * Builds a new delete item with the fixed ID and copies its signature, delete field, error and
	 * delete status.
	 */
	private static DeleteItem fixEmbeddedContentSeparator(DeleteItem di) {
		CrawlItem fixedCI = new CrawlItem(fixEmbeddedContentSeparator(di.getID()),
		                                  di.getParentID());
		fixedCI.setSignature(di.getSignature());
		fixedCI.setDeleteByField(di.getDeleteByField());
		if (di.isError()) {
			fixedCI.setError(di.getError());
		}
		DeleteItem fixedDI = new DeleteItem(fixedCI);
		if (di.isDeleted()) {
			fixedDI.markAsDeleted();
		}
		if (di.isDeleteError()) {
			fixedDI.setDeleteError(di.getDeleteError());
		}

		return fixedDI;
	}

	private static Set<String> fixEmbeddedContentSeparator(Set<String> ids) {
		Set<String> fixedIDs = new HashSet<>(ids.size());
		for (String id : ids) {
			fixedIDs.add(fixEmbeddedContentSeparator(id));
		}

		return fixedIDs;
	}

	/**
	 * Replaces every '#' in the string.
	 */
	private static String fixEmbeddedContentSeparator(String s) {
		return s.replace('#', EmbeddedContent.SEP_CHAR);
	}

	/**
	 * A negative maxDepth means no limit. With maxDepth 2, depth 2 is allowed and depth 3 is not.
	 */
	boolean isLegalDepth(int depth) {
		return maxDepth < 0 || depth <= maxDepth;
	}

	/**
	 * With no link checker configured, every link is allowed.
	 */
	boolean isLegalLink(String link) {
		return !config.hasLinkChecker() || config.getLinkChecker().isLegalLink(link);

	}

	/**
	 * Returns the link unchanged when there is no config or no rewriter.
	 */
	String rewriteLink(String link) {
		return (null != config && config.hasLinkRewriter()) ? config.getLinkRewriter().rewriteLink(link) : link;
	}

	boolean shouldDelete(FetchItem fi) {
		return fi.isDeleted() || shouldDelete(fi.getCrawlItem());
	}

	/**
	 * With deleteErrorsAfter 3, an error item is deleted on its third error, when errorCount is 3.
	 */
	boolean shouldDelete(CrawlItem ci) {
		return ci.isError() && deleteErrorsAfter > 0 && ci.getErrorCount() >= deleteErrorsAfter;
	}

	/**
	 * Splits the items into batches of at most chunkSize, each under a new batch number. For
	 * example, 250 items with chunkSize 100 give batches n, n+1 and n+2 of 100, 100 and 50. An
	 * item keeps its batch ID unless that ID is -1. Each batch counts toward the commit threshold.
	 */
	void insertCandidateBatch(Collection<CrawlItem> crawlItems) {
		waitForBulkLoadToFinishIfNeeded();
		int remaining = crawlItems.size();
		int numCrawlItems = remaining;
		int crawlItemIdx = 0;
		for (Iterator<CrawlItem> itr = crawlItems.iterator(); itr.hasNext(); ) {
			long batchID = newBatchID++;
			int batchSize = Math.min(chunkSize, remaining);
			List<String> batch = new ArrayList<>(batchSize);
			for (; itr.hasNext() && batch.size() < chunkSize; ) {
				// If a stop is detected, the batch being filled is not written to the batch map,
				// but its items are already in the candidates map.
				if (numCrawlItems > 10000 && crawlItemIdx++ % 10000 == 0) {
					if (CrawlController.Status.STOPPING.equals(crawler.getCrawlController().getStatus().getCrawlControllerStatus())) {
						LOG.info("Detected status \"STOPPING\" while inserting candidate items batch.");
						return;
					} else {
						LOG.info("Inserting candidate item {} out of {}", crawlItemIdx, numCrawlItems);
					}
				}
				CrawlItem ci = itr.next();

				if (-1 == ci.getBatchID()) {
					ci.setBatchID(batchID);
				}

				candidateItemsMap.put(ci.getID(), ci);
				batch.add(ci.getID());
			}

			candidateBatchesMap.put(batchID, batch);

			commitIfNeeded();

			remaining -= batch.size();
		}
	}

	/**
	 * The key must already be in the map, because the callers check containsKey first.
	 * Already-linked items only move to a smaller depth.
	 */
	void updateExistingCI(Map<String, CrawlItem> map, String key, int newDepth) {
		CrawlItem eci = map.get(key);
		if (eci.isLinked()) {
			// already linked: only update the CI if the depth is smaller
			if (newDepth < eci.getDepth()) {
				eci.setDepth(newDepth);
				map.put(key, eci);
			}
		} else {
			// not yet linked: link and adjust depth
			eci.link();
			eci.setDepth(newDepth);
			map.put(key, eci);
		}
	}

	/**
	 * Does nothing for an unknown alias. A known one is always marked linked, and it changes
	 * parent only when the new path is shorter.
	 */
	void updateAliasMap(String alias, String parent, int depth) {
		AliasTarget at = aliasMap.get(alias);
		if (null != at) {
			at.link();
			// only follow the shortest path to an alias
			if (depth < at.getDepth()) {
				at.setParentID(parent);
				at.setDepth(depth);
			}
			aliasMap.put(alias, at);
		}
	}

	/**
	 * A null alias is ignored. Otherwise the alias is added to the key's set, which is created if
	 * the key is not there yet.
	 */
	void updateInverseAliasMap(String key, String newAlias) {
		if (null != newAlias) {
			Aliases a = inverseAliasMap.containsKey(key) ?
			            inverseAliasMap.get(key) : new Aliases();
			a.add(newAlias);

			inverseAliasMap.put(key, a);
		}
	}

	/**
	 * Start links are rewritten first, placed in batch 0 and counted against maxItems. Insertion
	 * stops when the budget reaches exactly 0.
	 */
	private void insertStartLinks(Map<String, CrawlItem> candidates) {
		for (String startLink : startLinks) {
			if (0 == maxItems) {
				break;
			}

			CrawlItem ci = new CrawlItem(rewriteLink(startLink), null);
			ci.setBatchID(0);
			candidates.put(ci.getID(), ci);
			--maxItems;
		}
	}

	/**
	 * Both arrays are sorted in place, so the order of the stored and current start links does not
	 * matter, and startLinks stays sorted afterwards. A change removes every map in the store and
	 * writes a new info map. The method then returns true, so the immutable check is skipped.
	 */
	private boolean checkStartLinks() throws StoreException {
		String[] oldStartLinks = (String[]) infoMap.get("startLinks");

		if (null == oldStartLinks) {
			throw new StoreException("Incomplete crawldb info: startLinks=null");
		} else {
			Arrays.sort(oldStartLinks);
			Arrays.sort(startLinks);
			if (!Arrays.equals(oldStartLinks, startLinks)) {
				LOG.warn("##### '{}' changed in-between crawls, clearing the crawldb!", "startLinks");
				// clear all the maps
				for (String mapName : this.store.getMapNames()) {
					this.store.removeMap(mapName);
				}
				// persist a fresh info map
				this.updateInfoMap();
				this.config.setGlobalBoolean(START_LINKS_MODIFIED_PROP, true);
				return true;
			}
		}

		this.config.setGlobalBoolean(START_LINKS_MODIFIED_PROP, false);
		return false;
	}

	/**
	 * Compares each immutable setting with its stored value, treating arrays element by element.
	 * Any difference makes every item refresh and turns on re-evaluation, which open() then runs.
	 */
	private void checkImmutableConfig() throws StoreException {
		Object[] oldIPValues = (Object[]) infoMap.get(IMMUTABLE_PROPS_KEY);

		if (null == oldIPValues) {
			throw new StoreException("Incomplete crawldb info: IMMUTABLE_PROPS=null");
		}
		if (oldIPValues.length != IMMUTABLE_PROPS.length) {
			throw new StoreException("Incomplete crawldb info: IMMUTABLE_PROPS.length=" + oldIPValues.length + ", expected " + IMMUTABLE_PROPS.length);
		}

		boolean changed = false;
		for (int i = 0; i < IMMUTABLE_PROPS.length; ++i) {
			String ip = IMMUTABLE_PROPS[i];
			Object oldIPValue = oldIPValues[i];
			Object newIPValue =  config.getGlobal(ip);

			if (!Utils.arrayOrObjectEquals(oldIPValue, newIPValue)) {
				LOG.warn("##### Immutable property '{}' changed in-between crawl cycles: {} -> {}", ip,
				         Utils.arrayOrObjectToString(oldIPValue), Utils.arrayOrObjectToString(newIPValue));
				changed = true;
			}
		}

		if (changed) {
			LOG.warn("##### Immutable property change(s) occurred, reevaluating and refreshing all items in the crawldb!");

			config.setRefreshPolicy(AllOrNothingRefreshPolicy.ALL);
			forceRefresh = true;
			reevaluateCrawlDBOnStart = true;
		}
	}

	/**
	 * An item chosen by the refresh policy is reset and always removed from the source map. It
	 * becomes a candidate only if the policy also accepts it as one, and only inserts count
	 * against maxItems. Embedded items and items not chosen stay where they are.
	 */
	private void insertRecrawlCandidates(Map<String, CrawlItem> map, TreeMap<String, CrawlItem> candidateItemsTreeMap) {
		int mapSize = map.size();
		int mapIndex = 0;
		for (Iterator<CrawlItem> itr = map.values().iterator(); itr.hasNext(); ) {
			if (mapSize > 10000 && mapIndex++ % 10000 == 0) {
				if (CrawlController.Status.STOPPING.equals(crawler.getCrawlController().getStatus().getCrawlControllerStatus())) {
					LOG.info("Detected status \"STOPPING\" while inserting recrawl candidates.");
					return;
				} else {
					LOG.info("Processing potential recrawl candidates on item {} out of {}", mapIndex, mapSize);
				}
			}

			CrawlItem ci = itr.next();
			// make sure we don't process embedded content
			if (!isEmbedded(ci) && 0 != maxItems && config.getRefreshPolicy().shouldRefresh(ci)) {
				ci.reset();

				// Zeroing last-modified makes the item fetch again. Clearing the signature also
				// lets unchanged content count as new.
				if (forceRefresh) {
					ci.setLastModified(0);
					if (forceRefreshClearSignatures) {
						ci.setContentSignature(null);
					}
				}

				if (config.getRefreshPolicy().insertAsCandidate(ci)) {
					candidateItemsTreeMap.put(ci.getID(), ci);
					--maxItems;
				}
				itr.remove();
			}
		}
	}

	/**
	 * Empties each map that is not null. An IllegalAccessError raised while clearing is ignored.
	 */
	private void clearMaps() {
		try {
			if (null != infoMap) {
				infoMap.clear();
			}
			if (null != aliasMap) {
				aliasMap.clear();
			}
			if (null != inverseAliasMap) {
				inverseAliasMap.clear();
			}
			if (null != candidateItemsMap) {
				candidateItemsMap.clear();
			}
			if (null != candidateBatchesMap) {
				candidateBatchesMap.clear();
			}
			if (null != finishedItemsMap) {
				finishedItemsMap.clear();
			}
			if (null != errorItemsMap) {
				errorItemsMap.clear();
			}
			if (null != signaturesMap) {
				signaturesMap.clear();
			}
			if (null != defunctSignaturesMap) {
				defunctSignaturesMap.clear();
			}
			if (null != deletedItemsMap) {
				deletedItemsMap.clear();
			}
		} catch (IllegalAccessError e) {
		}
	}

	/**
	 * Persists once the counter goes above commitAfterItems. For example, with 1000 the 1001st
	 * operation commits. A failed commit is only logged, and the counter is reset either way.
	 */
	private void commitIfNeeded() {
		if (++operationsCount > commitAfterItems) {
			try {
				LOG.info("Got the {}th batch operation. Committing the crawldb...", commitAfterItems);
				persist();
			} catch (StoreException e) {
				LOG.error("Could not commit candidate batch operations", e);
			} finally {
				operationsCount = 0;
			}
		}
	}

	/**
	 * Fluent setters: each returns this so calls can be chained, and none of them writes to the
	 * store.
	 */
	public CrawlDB setStartLinks(String[] startLinks) {
		this.startLinks = startLinks;
		return this;
	}

	public CrawlDB setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
		return this;
	}

	public CrawlDB setForceRefreshClearSignatures(boolean forceRefreshClearSignatures) {
		this.forceRefreshClearSignatures = forceRefreshClearSignatures;
		return this;
	}

	public CrawlDB setReevaluateCrawlDBOnStart(boolean reevaluateCrawlDBOnStart) {
		this.reevaluateCrawlDBOnStart = reevaluateCrawlDBOnStart;
		return this;
	}

	public CrawlDB setCommitAfterItems(long commitAfterItems) {
		this.commitAfterItems = commitAfterItems;
		return this;
	}

	public CrawlDB setBulkLoadingBatchMap(boolean bulkLoadingBatchMap) {
		this.bulkLoadingBatchMap = bulkLoadingBatchMap;
		return this;
	}

	public CrawlDB setNewBatchID(long newBatchID) {
		this.newBatchID = newBatchID;
		return this;
	}

	public CrawlDB setOperationsCount(int operationsCount) {
		this.operationsCount = operationsCount;
		return this;
	}

	public CrawlDB setMaxItems(int maxItems) {
		this.maxItems = maxItems;
		return this;
	}

	public CrawlDB setFinished(boolean finished) {
		this.finished = finished;
		return this;
	}

	public CrawlDB setProcessDefunctSignaturesRound(int processDefunctSignaturesRound) {
		this.processDefunctSignaturesRound = processDefunctSignaturesRound;
		return this;
	}

	public CrawlDB setEmbeddedContentUpdated(boolean embeddedContentUpdated) {
		this.embeddedContentUpdated = embeddedContentUpdated;
		return this;
	}

	public CrawlDB setAliasProcessor(AliasProcessor aliasProcessor) {
		this.aliasProcessor = aliasProcessor;
		return this;
	}

	public CrawlDB setDedupeProcessor(DedupeProcessor dedupeProcessor) {
		this.dedupeProcessor = dedupeProcessor;
		return this;
	}

	public CrawlDB setAccessor(StoreAccessor accessor) {
		this.accessor = accessor;
		return this;
	}

	public CrawlDB setCrawlCycle(int crawlCycle) {
		this.crawlCycle = crawlCycle;
		return this;
	}

	public CrawlDB setInfoMap(ConcurrentMap<String, Object> infoMap) {
		this.infoMap = infoMap;
		return this;
	}

	public CrawlDB setCandidateItemsMap(ConcurrentMap<String, CrawlItem> candidateItemsMap) {
		this.candidateItemsMap = candidateItemsMap;
		return this;
	}

	public CrawlDB setFinishedItemsMap(ConcurrentMap<String, CrawlItem> finishedItemsMap) {
		this.finishedItemsMap = finishedItemsMap;
		return this;
	}

	public CrawlDB setErrorItemsMap(ConcurrentMap<String, CrawlItem> errorItemsMap) {
		this.errorItemsMap = errorItemsMap;
		return this;
	}

	public CrawlDB setDeletedItemsMap(ConcurrentMap<String, DeleteItem> deletedItemsMap) {
		this.deletedItemsMap = deletedItemsMap;
		return this;
	}

	public CrawlDB setAliasMap(ConcurrentMap<String, AliasTarget> aliasMap) {
		this.aliasMap = aliasMap;
		return this;
	}

	public CrawlDB setInverseAliasMap(ConcurrentMap<String, Aliases> inverseAliasMap) {
		this.inverseAliasMap = inverseAliasMap;
		return this;
	}

	public CrawlDB setSignaturesMap(ConcurrentMap<Long, String> signaturesMap) {
		this.signaturesMap = signaturesMap;
		return this;
	}

	public CrawlDB setCandidateBatchesMap(ConcurrentMap<Long, List<String>> candidateBatchesMap) {
		this.candidateBatchesMap = candidateBatchesMap;
		return this;
	}

	public CrawlDB setDefunctSignaturesMap(ConcurrentMap<Long, AliasTargetMap> defunctSignaturesMap) {
		this.defunctSignaturesMap = defunctSignaturesMap;
		return this;
	}

	/**
	 * Returns the current batch map. A rebuild or bulk import replaces this object with a new one.
	 */
	public ConcurrentMap<Long, List<String>> getCandidateBatchesMap() {
		return candidateBatchesMap;
	}
}
