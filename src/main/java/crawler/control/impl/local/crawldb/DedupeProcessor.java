package crawler.control.impl.local.crawldb;

import crawler.common.AliasTarget;
import crawler.common.AliasTargetMap;
import crawler.common.Aliases;
import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.Counters;
import crawler.common.CrawlItem;
import crawler.common.DeleteItem;
import crawler.common.EmbeddedFetchItem;
import crawler.common.FetchItem;
import crawler.common.config.CrawlConfig;
import crawler.common.script.ArgsAndReturnType;
import crawler.common.script.DefaultScriptRunnerProvider;
import crawler.common.script.ScriptRunner;
import crawler.common.script.ScriptRunnerException;
import crawler.common.util.MurmurHash3;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DedupeProcessor {
  private static final Logger LOG = LoggerFactory.getLogger(DedupeProcessor.class);

  private CrawlDB crawlDB;
  private Counters counters;

  private Map<String, AliasTarget> aliasMap;
  private Map<String, Aliases> inverseAliasMap;

  private Map<String, CrawlItem> finishedItemsMap;
  private Map<String, CrawlItem> errorItemsMap;
  private Map<String, DeleteItem> deletedItemsMap;

  private Map<Long, String> signaturesMap;
  private Map<Long, AliasTargetMap> defunctSignaturesMap;

  private final SignatureGenerator signatureGenerator;

  DedupeProcessor(CrawlConfig config) throws ComponentInitException {
    signatureGenerator = new SignatureGenerator(config.getGlobalString("dedupeField"),
        config.getGlobalString("dedupeScript"),
        config.getGlobalBoolean("dedupeSaveSignature"),
        config.getGlobalBoolean("diagnosticMode", false),
        config.getInjector().getProvider(DefaultScriptRunnerProvider.class).get().get());
  }

  /**
   * This must run before any dedupe method. The fields are the same map objects that CrawlDB
   * holds, so every change here is made directly in CrawlDB's tables.
   */
  void setCrawlDBAndCounters(CrawlDB crawlDB, Counters counters) {
    this.crawlDB = crawlDB;
    this.counters = counters;

    aliasMap = crawlDB.aliasMap;
    inverseAliasMap = crawlDB.inverseAliasMap;

    finishedItemsMap = crawlDB.finishedItemsMap;
    deletedItemsMap = crawlDB.deletedItemsMap;
    errorItemsMap = crawlDB.errorItemsMap;

    signaturesMap = crawlDB.signaturesMap;
    defunctSignaturesMap = crawlDB.defunctSignaturesMap;
  }

  //-------------------------------------------------------------------------------------------
  // Package methods for Dedupe processing
  //-------------------------------------------------------------------------------------------
  boolean dedupe(FetchItem fi, boolean alreadySkippable) {
    boolean skippable = false;

    // Get old signature to expire if necessary
    long oldSignature = fi.getSignature();

    if (!alreadySkippable && !fi.isError() && fi.isDedupeable() && fi.getContent().hasRawContent()) {
      long newSignature = signatureGenerator.genSignature(fi.getContent());

      // An unchanged signature is skipped because signaturesMap already maps it to this item's own
      // fetched ID, so the lookup below would discard the item as a duplicate of itself.
      if (0 == oldSignature || newSignature != oldSignature) {
        // Expire the old signature if necessary, then queue its defunct aliases,
        // if any, for later re-crawl
        expireSignature(oldSignature);

        // A zero signature never matches here, because this class never stores 0 in signaturesMap.
        if (signaturesMap.containsKey(newSignature)) {
          fi.discard("Duplicate content", counters.getCounter("discardedItems"));

          // Get canonical value from signature table
          String canonical = signaturesMap.get(newSignature);

          // Get the existing alias target, if any, update the alias with
          // the returning canonical target, and update inverse-aliases
          AliasTarget aliasTarget = aliasMap.get(fi.getID());
          aliasMap.put(fi.getID(), new AliasTarget(canonical, fi.getParentID(), fi.getBatchID(), fi.getDepth()));
          // The item is removed from the old target's aliases only when its target actually
          // changes; the comparison ignores case.
          if (aliasTarget != null && !aliasTarget.getID().equalsIgnoreCase(canonical)) {
            Aliases oldAliases = inverseAliasMap.get(aliasTarget.getID());
            if (null != oldAliases) {
              oldAliases.remove(fi.getID());
              inverseAliasMap.put(aliasTarget.getID(), oldAliases);
            }
          }
          crawlDB.updateInverseAliasMap(canonical, fi.getID());

          // If we re-encountered an alias via a redirect, treat the alias
          // target as terminal, and update its mapping as well
          if (fi.isAlias()) {
            // After a redirect, both the requested ID and the fetched ID point to the canonical
            // item.
            aliasMap.put(fi.getFetchedID(), new AliasTarget(canonical, fi.getParentID(), fi.getBatchID(), fi.getDepth()));
            crawlDB.updateInverseAliasMap(canonical, fi.getFetchedID());
          }

          // Signal to skip further processing
          skippable = true;
        } else if (0 != newSignature) {
          // If the signature is new, put it in the signatures table only if it is non-zero
          signaturesMap.put(newSignature, fi.getFetchedID());
        }

        // Set the item's signature to the newly-computed value if it is different
        fi.setSignature(newSignature);
      }
    } else if (alreadySkippable || crawlDB.shouldDelete(fi) || (!fi.isError() && !fi.isDiscarded())) {
      // Don't expire signatures on an error, but do if the item is marked for
      // deletion
      expireSignature(oldSignature);
      // Clearing to 0 makes the next dedupe() pass treat whatever signature it computes as new.
      fi.clearSignature();
    }

    return skippable;
  }

  boolean dedupeEmbedded(EmbeddedFetchItem eFI) {
    boolean skippable = false;
    long signature = signatureGenerator.genSignature(eFI.getContent());
    String canonical = signaturesMap.get(signature);

    if (null != canonical) {
      // Don't resubmit parent items and don't overwrite existing aliases
      if (!canonical.equals(eFI.getID())) {
        Aliases aliases = inverseAliasMap.get(eFI.getID());
        if (null != aliases) {
          // This ID was itself a canonical target, so its previous signature is expired and its
          // aliases move to defunctSignaturesMap before it becomes an alias.
          expireSignature(aliases.getSignature());
        } else {
          // Otherwise, if it was an alias of some other target, it is detached from that target's
          // inverse entry before being re-pointed below.
          AliasTarget at = aliasMap.remove(eFI.getID());
          if (null != at) {
            Aliases a = inverseAliasMap.get(at.getID());
            a.remove(eFI.getID());
            inverseAliasMap.put(at.getID(), a);
          }
        }
        // Embedded aliases carry batch ID -1.
        aliasMap.put(eFI.getID(), new AliasTarget(canonical, eFI.getParentID(), -1, eFI.getDepth()));
        crawlDB.updateInverseAliasMap(canonical, eFI.getID());
        eFI.discard("Duplicate content", counters.getCounter("discardedItems"));
        skippable = true;
      }
    } else if (0 != signature) {
      Aliases aliases = inverseAliasMap.get(eFI.getID());
      if (null != aliases) {
        expireSignature(aliases.getSignature());
      }
      signaturesMap.put(signature, eFI.getID());
      // Recording the signature on the item's own inverse entry is what lets a later change to
      // this embedded item find and expire it.
      inverseAliasMap.put(eFI.getID(), new Aliases(signature));
    }

    return skippable;
  }

  /*
   * Since pages might be updated over time, we need to know when to evict older
   * signatures and accept newer ones. Thus, any time we decide to update the
   * signaturesMap (i.e. when we dedupe() or dedupeEmbedded()), we first remove
   * the signature, if it exists, from this map, then queue any defunct aliases
   * (stored in inverseAliases) for re-crawl. These aliases will be merged in to
   * defunctSignaturesMap and attempted for re-insertion whenever the signaturesMap
   * contains their target.
   *
   * Recall that `signaturesMap` is indexed on signature and records the
   * canonical (target) ID. The `inverseAlias` map is indexed on this same
   * canonical ID, and records all the aliases for this target. Each alias in
   * `aliasMap`, in turn, tracks its target ID, depth, parent ID, and batch ID.
   */
  void expireSignature(long signature) {
    String defunctCanonical = signaturesMap.remove(signature);
    if (null != defunctCanonical) {
      Aliases aliases = inverseAliasMap.remove(defunctCanonical);

      if (null != aliases) {
        AliasTargetMap atMap = new AliasTargetMap(aliases.size());

        // Copy the current defunct target's aliases to a fresh map and set this
        // as the defunct value in defunctSignatureMap.
        for (String alias : aliases) {
          AliasTarget aliasTarget = aliasMap.remove(alias);
          if (aliasTarget != null) {
            atMap.put(alias, aliasTarget);
          } else {
            LOG.warn("AliasMap does not contain the alias {} for the target {}", alias, defunctCanonical);
          }
        }

        // No entry is stored when none of the aliases were still in aliasMap, so an empty map is
        // never added here.
        if (!atMap.isEmpty()) {
          // put() replaces any aliases already waiting under this signature.
          defunctSignaturesMap.put(signature, atMap);
        }
      }
    }
  }

  /*
   * Here we examine defunct aliases and either re-insert them if their canonical
   * target will be satisfied this cycle, or re-crawl them if not. Note that
   * the item's depth must be legal for re-crawl to occur.
   *
   * Aliases are re-inserted when their current target appears in this cycle, as
   * these are the items that triggered the original dedupe expiration. If, as
   * a result of re-inserting the alias, a new target emerges, as it would with
   * a redirect, it might also be queued for crawl.
   *
   * In addition, this crawl might fail or otherwise not produce a document for
   * a variety of reasons, such as it might be unreachable, out of scope,
   * disallowed by robots.txt, etc. In this case, the aliases may never be
   * re-inserted because their canonical target does not appear. Therefore, we
   * must re-crawl one at a time to avoid re-crawling multiple aliases for the
   * same defunct signature.
   */
  boolean processDefunctSignatures() {
    // This map is shared across all signatures in the loop, so items queued for one signature stop
    // another signature from queuing a second crawl of the same ID.
    Map<String, CrawlItem> newCIs = new HashMap<>();

    Iterator<Map.Entry<Long, AliasTargetMap>> dsmItr = defunctSignaturesMap.entrySet().iterator();
    while (dsmItr.hasNext()) {
      Map.Entry<Long, AliasTargetMap> dsmE = dsmItr.next();
      long signature = dsmE.getKey();
      AliasTargetMap atMap = dsmE.getValue();

      // Remove any aliases that have already been crawled
      Iterator<Map.Entry<String, AliasTarget>> atmItr = atMap.entrySet().iterator();
      while (atmItr.hasNext()) {
        Map.Entry<String, AliasTarget> atmE = atmItr.next();
        String alias = atmE.getKey();
        String parent = atmE.getValue().getParentID();

        // Aliases already handled elsewhere are pruned before deciding between re-insertion and
        // re-crawl.
        if (isCrawled(alias, parent, signature)) {
          atmItr.remove();
        }
      }

      if (atMap.isEmpty()) {
        // There are no remaining aliases for this signature; remove it and do nothing
        dsmItr.remove();
      } else if (signaturesMap.containsKey(signature)) {
        // This signature was found this cycle, re-insert its aliases
        reinsertAliases(signature, atMap);
        dsmItr.remove();
      } else {
        // Queue one alias for re-crawl. Set the new defunct map to the remaining
        // aliases to attempt re-insert later (when re-crawl succeeds) or re-crawl
        // next cycle (when it fails)
        maybeRecrawlOneAlias(atMap, newCIs);
        if (atMap.isEmpty()) {
          dsmItr.remove();
        } else {
          defunctSignaturesMap.put(signature, atMap);
        }
      }
    }

    if (!newCIs.isEmpty()) {
      // All re-crawl candidates go into a single batch after the loop. The return value tells the
      // caller whether anything was queued.
      crawlDB.insertCandidateBatch(newCIs.values());
    }

    return !newCIs.isEmpty();
  }

  private void reinsertAliases(long signature, AliasTargetMap atMap) {
    String canonical = signaturesMap.get(signature);
    for (Map.Entry<String, AliasTarget> atme : atMap.entrySet()) {
      String alias = atme.getKey();
      AliasTarget at = atme.getValue();

      // An ID is never made an alias of itself, and an alias that was re-established some other
      // way is left untouched.
      if (!alias.equals(canonical) && !aliasMap.containsKey(alias)) {
        aliasMap.put(alias, new AliasTarget(canonical, at.getParentID(), at.getBatchID(), at.getDepth()));
        crawlDB.updateInverseAliasMap(canonical, alias);
      }
    }
  }

  private void maybeRecrawlOneAlias(AliasTargetMap atMap, Map<String, CrawlItem> newCIs) {
    boolean done = false;

    // Scan this map to see if its canonical items are being recrawled this
    // cycle. If so, we will bail and allow those items to re-insert their aliases,
    // whether or not the dedupe signature of this batch changes.
    for (String id : newCIs.keySet()) {
      // `|=` is used instead of short-circuiting so every queued ID is removed from the map, not
      // just the first match.
      done |= (null != atMap.remove(id));
    }

    // If any of this signature's parent items are being re-crawled this cycle,
    // bail and let this signature be re-inserted when crawled or not at all if
    // the items have been removed from the crawl
    Iterator<String> aItr = atMap.keySet().iterator();
    while (aItr.hasNext()) {
      String alias = aItr.next();
      // Embedded items are fetched through their parent, so a parent already queued this cycle
      // will re-dedupe them.
      if (CrawlDB.isEmbedded(alias) && newCIs.containsKey(atMap.get(alias).getParentID())) {
        aItr.remove();
        done = true;
      }
    }

    if (!(done || atMap.isEmpty())) {
      // If none of the signature's items will be re-crawled this cycle, or
      // have already been recrawled, submit one at a time to avoid duplicated
      // re-crawl work
      Map.Entry<String, AliasTarget> atme = atMap.entrySet().iterator().next();

      // Only the first entry in the map's iteration order is queued. An embedded alias queues its
      // parent, so newCIs is keyed by the parent's ID.
      String id = atme.getKey();
      AliasTarget at = atme.getValue();
      CrawlItem newCI = CrawlDB.isEmbedded(id) ? new CrawlItem(at.getParentID(), null) : new CrawlItem(id,
          at.getParentID());
      newCI.setBatchID(at.getBatchID());
      newCI.setDepth(at.getDepth());

      if (!at.isLinked()) {
        newCI.unlink();
      }
      newCIs.put(newCI.getID(), newCI);
      // The queued alias leaves the map. The rest wait for re-insertion once the re-crawl restores
      // the signature, or for the next cycle.
      atMap.remove(id);
    }
  }

  private boolean isCrawled(String alias, String parent, long signature) {
    // Assume embedded items have been crawled if their parent is in the alias,
    // error or deleted list
    boolean isEmbedded = CrawlDB.isEmbedded(alias);
    // An embedded item counts as crawled only through its parent's state; finishedItemsMap is not
    // consulted for the parent.
    boolean isCrawled = isEmbedded ? aliasMap.containsKey(parent) || errorItemsMap.containsKey(parent)
        || deletedItemsMap.containsKey(parent) : aliasMap.containsKey(alias) || inverseAliasMap.containsKey(alias)
            || finishedItemsMap.containsKey(alias) || errorItemsMap.containsKey(alias);

    // If neither the embedded parent nor an alias is in the active list,
    // check the DeleteItems to see if this alias was processed. If not,
    // we want to recrawl the item
    if (!isCrawled && !isEmbedded && deletedItemsMap.containsKey(alias)) {
      DeleteItem di = deletedItemsMap.get(alias);

      // If the item has been deleted, mark as crawled if the deletion is an
      // error or if its signature differs from the defunct signature.
      // Otherwise we'll consider it uncrawled and therefore re-crawl it.
      if (di.isError() || di.getSignature() != signature) {
        isCrawled = true;
      }
    }
    return isCrawled;
  }

  //-------------------------------------------------------------------------------------------
  // Inner classes
  //-------------------------------------------------------------------------------------------
  /*
   * Class to generate signature for duplicate detection
   */
  static class SignatureGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(SignatureGenerator.class);

    // Seed for hash algorithm
    private static final int HASH_SEED = 2740307;
    /**
     * The script must define a function with exactly this name.
     */
    private static final String GEN_SIGNATURE_FUNCTION = "genSignature";

    private String dedupeField;
    private ScriptRunner dedupeScript;

    private final boolean saveSignature;
    private final boolean diagnosticMode;

    /*
     * Configures the signature-generator
     */
    SignatureGenerator(String dedupeField, String dedupeScriptJS, boolean saveSignature, boolean diagnosticMode,
        ScriptRunner scriptRunner) throws ComponentInitException {
      this.dedupeField = dedupeField;

      if (null != dedupeScriptJS && !dedupeScriptJS.trim().isEmpty()) {
        try {
          this.dedupeScript = scriptRunner;
          dedupeScript.init(dedupeScriptJS, 0);
          if (!dedupeScript.hasFunction(GEN_SIGNATURE_FUNCTION,
              new GenSignatureArgsAndReturnType(new Content("", 0, "")))) {
            throw new ComponentInitException(
                "Missing 'genSignature()' in dedupe signature-generation script or Javascript execution is not allowed.");
          }
        } catch (ScriptRunnerException e) {
          throw new ComponentInitException("Failed to initialize the dedupe script-runner", e);
        }
      }

      this.saveSignature = saveSignature;
      this.diagnosticMode = diagnosticMode;
    }

    /*
     * Method that generates signature for the given content using a script,
     * the dedupe field, or the raw content hash, in that order of preference,
     * to uniquely identify the content.
     *
     * @param c The item's associated content
     *
     * @return long signature generated
     */
    public long genSignature(Content c) {
      long signature = 0;
      String sigStr = null;

      try {
        // The configuration picks exactly one source. A configured field that is missing or empty
        // on a document gives signature 0; it does not fall back to the raw content.
        if (null != dedupeScript) {
          // Get the signature string from the script function
          sigStr = dedupeScript.runFunction(GEN_SIGNATURE_FUNCTION, new GenSignatureArgsAndReturnType(c));
        } else if (null != dedupeField && !dedupeField.trim().isEmpty()) {
          // Get the value(s) associated with this document's dedupe field
          List<?> l = c.getFieldValue(dedupeField);

          if (null != l && !l.isEmpty()) {
            // If the field values are Comparable, sort them to generate a
            // consistent string and thus consistent signature
            if (c.isFieldCastableTo(dedupeField, Comparable.class)) {
              @SuppressWarnings("unchecked")
              List<Comparable> lc = (List<Comparable>) l;
              try {
                // Sorting makes the value order irrelevant, so [b, a] and [a, b] both produce
                // "ab".
                Collections.sort(lc);
              } catch (ClassCastException e) {
                // This should never happen...
                LOG.debug("Failed to sort field-values in dedupeField '{}' for '{}'", dedupeField, c.getID(), e);
              }
            }
            StringBuilder sb = new StringBuilder();
            for (Object o : l) {
              // Values are joined with no separator, so ["ab", "c"] and ["a", "bc"] produce the
              // same string "abc".
              sb.append(o.toString());
            }
            sigStr = sb.toString();
          }
        } else if (c.hasRawContent()) {
          // If we don't have script or field, try the raw content
          signature = MurmurHash3.hash64A(c.getRawContent(), HASH_SEED);
        }

        // A null or whitespace-only string yields no hash, and the signature stays 0 unless the
        // raw-content branch set it.
        if (null != sigStr && sigStr.trim().length() > 0) {
          // Remove any whitespace
          sigStr = sigStr.replaceAll("\\s+", "");

          // Save signature on the document. This is in addition to the signature
          // saved in CrawlItem, which may be used to emit signatures (dedupedItems).
          if (saveSignature) c.setString("signature", sigStr);

          if (diagnosticMode) LOG.info("Signature-string for '{}': '{}'", c.getID(), sigStr);

          // Get encoding
          String charSet = c.getFirstString("charSet");
          // The string is encoded in the document's charset when it is supported, so the same text
          // in different charsets can hash differently.
          charSet = (null != charSet && Charset.isSupported(charSet)) ? charSet : "UTF-8";

          // Currently using 64-bit variant
          signature = MurmurHash3.hash64A(sigStr.getBytes(charSet), HASH_SEED);
        }

        if (0 == signature && diagnosticMode) {
          LOG.info("Missing signature-generation criteria for '{}'; its signature will be 0", c.getID());
        }
      } catch (ScriptRunnerException | UnsupportedEncodingException e) {
        // Failures return 0, which dedupe() and dedupeEmbedded() never store, so such an item is
        // never discarded as a duplicate.
        LOG.warn("Signature-generation failed for '{}'; its signature will be 0", c.getID(), e);
      }

      return signature;
    }

    /*
     * Args and return value for signature-generation script-function
     * containing the item's content to dedupe.
     */
    private static final class GenSignatureArgsAndReturnType extends ArgsAndReturnType<String> {
      private Content content;

      private GenSignatureArgsAndReturnType(Content content) {
        this.content = content;
      }

      @Override
      public Class<String> getReturnType() {
        return String.class;
      }

      @Override
      public Object[] getArgs() {
        return new Content[] { content };
      }

      @Override
      public void validateArgs() { }
    }
  }
}
