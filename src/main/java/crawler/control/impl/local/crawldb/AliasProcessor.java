package crawler.control.impl.local.crawldb;

import crawler.common.AliasTarget;
import crawler.common.Aliases;
import crawler.common.Counters;
import crawler.common.CrawlItem;
import crawler.common.DeleteItem;
import crawler.common.FetchItem;
import crawler.common.config.CrawlConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliasProcessor {
  private static final Logger LOG = LoggerFactory.getLogger(AliasProcessor.class);

  private CrawlDB crawlDB;
  private Counters counters;

  private Map<String, AliasTarget> aliasMap;
  private Map<String, Aliases> inverseAliasMap;

  private Map<String, CrawlItem> candidateItemsMap;

  private Map<String, CrawlItem> finishedItemsMap;
  private Map<String, CrawlItem> errorItemsMap;
  private Map<String, DeleteItem> deletedItemsMap;

  private final int aliasExpiration;
  private final boolean hasDedupe;
  private final boolean failFastOnStartLinkFailure;

  AliasProcessor(CrawlConfig config) {
    aliasExpiration = config.getGlobalInteger("aliasExpiration", 1);
    hasDedupe = config.getGlobalBoolean("dedupe");
    failFastOnStartLinkFailure = config.getGlobalBoolean("failFastOnStartLinkFailure");
  }

  void setCrawlDBAndCounters(CrawlDB crawlDB, Counters counters) {
    this.crawlDB = crawlDB;
    this.counters = counters;

    aliasMap = crawlDB.aliasMap;
    inverseAliasMap = crawlDB.inverseAliasMap;

    candidateItemsMap = crawlDB.candidateItemsMap;

    finishedItemsMap = crawlDB.finishedItemsMap;
    errorItemsMap = crawlDB.errorItemsMap;
    deletedItemsMap = crawlDB.deletedItemsMap;
  }

  //-------------------------------------------------------------------------------------------
  // Package methods for alias processing
  //-------------------------------------------------------------------------------------------
  void expireAliases() {
    LOG.info("Expiring stale aliases...");
    int expiredAliasCount = 0;

    Iterator<Map.Entry<String, AliasTarget>> aItr = aliasMap.entrySet().iterator();
    while (aItr.hasNext()) {
      Map.Entry<String, AliasTarget> me = aItr.next();
      String alias = me.getKey();
      AliasTarget at = me.getValue();
      at.incAge();

      boolean isEmbedded = CrawlDB.isEmbedded(alias);

      // Expire embedded aliases if there's nothing to recrawl (no dedupe),
      // otherwise expire per configuration
      boolean shouldExpire = isEmbedded ? (!hasDedupe) : at.getAge() >= aliasExpiration;

      if (shouldExpire) {
        aItr.remove();
        // Since there is an alias to expire, its target must have an inverse alias
        Aliases aliases = inverseAliasMap.get(at.getID());
        aliases.remove(alias);
        if (aliases.isEmpty()) {
          inverseAliasMap.remove(at.getID());
        } else {
          inverseAliasMap.put(at.getID(), aliases);
        }

        boolean shouldRecrawl = false;

        // If this alias was a link (i.e. not web-graph), see if we can re-crawl
        if (!isEmbedded && at.isLinked()) {
          boolean legalDepth = crawlDB.isLegalDepth(at.getDepth());
          if (legalDepth) {
            String rewrittenLink = crawlDB.rewriteLink(alias);
            shouldRecrawl = crawlDB.isLegalLink(rewrittenLink);
            if (shouldRecrawl) {
              CrawlItem ci = new CrawlItem(rewrittenLink, at.getParentID());
              ci.setBatchID(at.getBatchID());
              ci.setDepth(at.getDepth());
              finishedItemsMap.put(ci.getID(), ci);
            }
          }
        }

        expiredAliasCount++;
        LOG.info("Expired alias: [ {} -> {} ]; {}", alias, at.getID(), shouldRecrawl ? "queued to re-crawl" : "orphaned link");
      } else {
        if (!isEmbedded) at.unlink(); // remove link on non-expired aliases
        aliasMap.put(alias, at);
      }
    }

    // Remove expired aliases with embedded targets. Link-based aliases are left alone.
    if (!hasDedupe) {
      Iterator<String> invItr = inverseAliasMap.keySet().iterator();
      while (invItr.hasNext()) {
        String id = invItr.next();
        if (CrawlDB.isEmbedded(id)) invItr.remove();
      }
    }

    LOG.info("{} alias{} expired", expiredAliasCount, 1 == expiredAliasCount ? "" : "es");
  }

  boolean unalias(FetchItem fi) {
    boolean skippable = false;
    boolean doDiscard = false;

    String aliasTargetID = (aliasMap.containsKey(fi.getFetchedID())) ? aliasMap.get(fi.getFetchedID()).getID()
      : fi.getFetchedID();

    // Even if the target matches the source, we need to persist the alias so
    // we don't keep trying to recrawl it if it later redirects to another ID
    aliasMap.put(fi.getID(), new AliasTarget(aliasTargetID, fi.getParentID(), fi.getBatchID(), fi.getDepth()));

    // Terminate on illegal alias and discard this item
    if (!crawlDB.isLegalLink(fi.getFetchedID())) {
      if (failFastOnStartLinkFailure && 0L == fi.getBatchID() && 1 == crawlDB.crawlCycle) {
        throw new RuntimeException("Discarded start-link: [ " + fi.getID() + " -> " + fi.getFetchedID()
            + " ]; msg='Alias to illegal ID'");
      } else {
        fi.discard("Alias to illegal ID", counters.getCounter("discardedItems"));
        skippable = true;
      }
    } else if (aliasMap.containsKey(fi.getFetchedID())
        || inverseAliasMap.containsKey(fi.getFetchedID())
        || errorItemsMap.containsKey(fi.getFetchedID())
        || finishedItemsMap.containsKey(fi.getFetchedID())
        || deletedItemsMap.containsKey(fi.getFetchedID())) {
      // If we already know about this alias, mark the item for skipping and
      // discarding so we don't do anything
      skippable = true;
      doDiscard = true;
    } else if (candidateItemsMap.containsKey(fi.getFetchedID())) {
      // Merge canonical item if it exists in the candidate list
      CrawlItem ci = candidateItemsMap.get(fi.getFetchedID());
      if (ci.isFetched()) {
        // If we already alias the canonical URL to some other ID and we already
        // fetched the canonical, skip and discard this new item to avoid
        // overwriting an existing item with the same ID later
        skippable = true;
        doDiscard = true;
      } else {
        // Otherwise, merge CrawlItem attributes and remove canonical
        mergeCIs(fi, ci);
        candidateItemsMap.remove(fi.getFetchedID());
      }
    }

    crawlDB.updateInverseAliasMap(aliasTargetID, fi.getID());

    if (skippable) {
      if (doDiscard) {
        fi.discard("Duplicate", counters.getCounter("discardedItems"));
      }

      // Since the unaliased FetchItem ID exists in the inverse-alias table,
      // we should go ahead and expire the aliases, and queue this item to re-crawl
      if (inverseAliasMap.containsKey(fi.getID())) {
        expireAndRecrawlAlias(fi);
      }
    }

    return skippable;
  }

  private void expireAndRecrawlAlias(FetchItem fi) {
    String id = fi.getID();

    Aliases aliases = inverseAliasMap.get(id);
    Aliases embeddedAliases = new Aliases(); // will preserve this inverse map and restore if non-empty
    List<CrawlItem> newCIs = new ArrayList<>(aliases.size());

    for (String alias : aliases) {
      if (CrawlDB.isEmbedded(alias)) {
        // Put embedded aliases back in the inverse map
        embeddedAliases.add(alias);
        continue;
      }

      String rewrittenLink = crawlDB.rewriteLink(alias);
      if (crawlDB.isLegalLink(rewrittenLink)) {
        if (!aliasMap.containsKey(alias)) {
          LOG.error("Alias map did not contain {} for id {}", alias, id);
          continue;
        }

        AliasTarget at = aliasMap.get(alias);
        CrawlItem newCI = new CrawlItem(rewrittenLink, at.getParentID());
        newCI.setBatchID(at.getBatchID());
        newCI.setDepth(at.getDepth());

        if (!at.isLinked()) {
          newCI.unlink();
        }
        newCIs.add(newCI);
      }
      aliasMap.remove(alias);
    }

    // Re-insert to inverse-alias if any embedded aliases exist, just as we
    // would with normal expiration
    if (!embeddedAliases.isEmpty()) {
      inverseAliasMap.put(id, embeddedAliases);
    } else {
      inverseAliasMap.remove(id);
    }

    // Queue this FetchItem to re-crawl (mid-cycle)
    if (!newCIs.isEmpty()) {
      crawlDB.insertCandidateBatch(newCIs);
    }
  }

  /*
   * Merges newer CrawlItem attributes into the incoming (older) FetchItem. This
   * includes the signature, emitted-date, and possible discarding this item if it
   * was not modified since the last crawl.
   */
  private void mergeCIs(FetchItem fi, CrawlItem ci) {
    LOG.info("Merging canonical item into alias: [ {} -> {} ]", fi.getID(), fi.getFetchedID());
    fi.setSignature(ci.getSignature());
    fi.setEmittedDate(ci.getEmittedDate());

    long fiLM = fi.getLastModified();
    long ciLM = ci.getLastModified();
    String fiCS = fi.getContentSignature();
    String ciCS = ci.getContentSignature();

    boolean isUnmodified = (!fi.isDiscarded() && fi.isEmitted())
        && ((0 != fiLM && 0 != ciLM && fiLM == ciLM) || (null != fiCS && null != ciCS && fiCS.equals(ciCS)));

    if (isUnmodified) {
      fi.discard("Unmodified", counters.getCounter("discardedItems"));
    }
  }
}
