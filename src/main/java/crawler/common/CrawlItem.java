/*
 * Holds the crawl state of one item, keyed by its ID: parent, batch, depth, timestamps,
 * signatures, error, and discard and link flags, plus sets of links and embedded IDs. The sets are
 * never kept as live collections. Each setter packs its set into a string array and compresses it,
 * and each getter decompresses it into a new HashSet, so a caller must call the setter again after
 * changing a returned set. Content and the original ID are transient, so they are lost when the
 * item is serialized. The error is tested for serializability before it is stored, and equality
 * and hashing use only the ID.
 */
package crawler.common;

import crawler.common.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * An instance of this class and all its state is associated with a given ID.
 */
public class CrawlItem implements Serializable {

  /**
   * Tying the UID to the major version means an item serialized under one major version fails to
   * deserialize under another, with an InvalidClassException.
   */
  public static final long serialVersionUID = Version.CURRENT.getMajorVersion();

  /**
   * Volatile makes each single read or write of these fields visible to other threads.
   */
  private volatile String id;
  private volatile String parentID;
  private volatile long batchID;
  private volatile long lastModified;
  private volatile long lastFetchedDate;
  private volatile long lastEmittedDate;
  /**
   * Counts only FETCH-phase errors passed to setError; only clearError sets it back to zero.
   */
  private volatile int errorCount;
  private volatile CrawlItemException error;
  private volatile int depth;
  private volatile long signature;
  private volatile String contentSignature;
  private volatile String discardMessage;
  private volatile boolean fetched;
  private volatile boolean failedEmit;
  private volatile boolean linked;
  // Items below are c=compressed (so only set and get their compressed values).
  private byte[] linksC;
  /**
   * Null rather than an empty array means no entries, because the setters store null for a null or
   * empty set.
   */
  private byte[] embeddedIDsC;
  private byte[] embeddedDiscardedIDsC;
  private byte[] simpleEmbeddedIDsC;
  /**
   * Transient, so after deserialization this is null and getOrigID falls back to id.
   */
  private transient volatile String origID;
  /**
   * Transient, so a deserialized item has no content and hasContent and isDedupeable return false
   * until setContent is called again.
   */
  private transient volatile Content content;
  /**
   * Null unless set; DeleteItem substitutes "id" when it is null.
   */
  private String deleteByField;

  /**
   * batchID starts at -1 rather than 0, and linked starts true. The other numbers start at zero,
   * so hasSignature and isEmitted start false.
   */
  public CrawlItem(String id, String parentID) {
    this.id = id;
    this.parentID = parentID;
    this.batchID = -1L;
    this.linked = true;
  }

  /**
   * Changing the ID changes hashCode, so an item must not be given a new ID while it sits in a
   * hash-based collection.
   */
  public void setID(String id) {
    this.id = id;
  }

  public void setBatchID(long batchID) {
    this.batchID = batchID;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }

  public void setFetchedDate(long fetchedDate) {
    lastFetchedDate = fetchedDate;
  }

  public void setEmittedDate(long emittedDate) {
    lastEmittedDate = emittedDate;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  public void setSignature(long signature) {
    this.signature = signature;
  }

  public void setContentSignature(String contentSignature) {
    this.contentSignature = contentSignature;
  }

  /**
   * Stores a compressed copy, so later changes to the passed set are not reflected; a null or
   * empty set leaves hasLinks false.
   */
  public void setLinks(Set<String> links) {
    linksC = setCompressed(links, "links");
  }

  public void setEmbeddedIDs(Set<String> embeddedIDs) {
    embeddedIDsC = setCompressed(embeddedIDs, "embedded-IDs");
  }

  public void setDiscardedEmbeddedIDs(Set<String> discardedEmbeddedIDs) {
    embeddedDiscardedIDsC = setCompressed(discardedEmbeddedIDs, "discarded-embedded-IDs");
  }

  /**
   * Encodes each entry as value, SEP, key; for example {"doc": 3} becomes "3^doc". A null map
   * throws NullPointerException at size(), and an empty map stores null.
   */
  public void setIntegerEmbeddedIDs(Map<String, Integer> integerEmbeddedIDs) {
    Set<String> s = new HashSet<>(integerEmbeddedIDs.size());
    for (Map.Entry<String, Integer> seime : integerEmbeddedIDs.entrySet()) {
      s.add(seime.getValue() + EmbeddedContent.SEP + seime.getKey());
    }
    simpleEmbeddedIDsC = setCompressed(s, "simple-embedded-IDs");
  }

  public void setError(CrawlItemException e) {
    try {
      // See if we can serialize it.
      new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(e);
    } catch (Exception ex) {
      // Nope? Save a portion of the non-serializable object and note that it's non-serializable. The stack
      // hopefully has enough info to identify where it came from.
      e = new CrawlItemException("Non-serializable error: " + e.getMessage() + "; stack-trace: " + ExceptionUtils
              .getStackTrace(e), e.getPhase(), e.getComponentNumber());
    }
    this.error = e;
    // Increment error count if this exception came from the fetching phase (as opposed to any other phase.)
    if (e.getPhase().equals(CrawlPhase.FETCH)) {
      errorCount++;
    }
  }

  public void clearError() {
    this.error = null;
    // Unlike reset(), this also zeroes the error counter.
    errorCount = 0;
  }

  public void setContent(Content content) {
    this.content = content;
  }

  public void nullifyContent() {
    this.content = null;
  }

  public void setOrigID(String origID) {
    this.origID = origID;
  }

  public void setFetched(boolean fetched) {
    this.fetched = fetched;
  }

  public void markAsFailedEmit() {
    this.failedEmit = true;
  }

  /**
   * Any non-null message, even an empty one, marks the item discarded; passing null makes
   * isDiscarded false again.
   */
  public void discard(String discardMessage) {
    this.discardMessage = discardMessage;
  }

  public void link() {
    this.linked = true;
  }

  public void unlink() {
    this.linked = false;
  }

  /**
   * Zero is the value hasSignature treats as no signature, so a computed signature of exactly 0
   * cannot be told apart from none.
   */
  public void clearSignature() {
    this.signature = 0;
  }

  public String getID() {
    return id;
  }

  public String getParentID() {
    return parentID;
  }

  public long getBatchID() {
    return batchID;
  }

  public long getLastModified() {
    return lastModified;
  }

  public int getDepth() {
    return depth;
  }

  public boolean hasSignature() {
    return 0 != signature;
  }

  public long getSignature() {
    return signature;
  }

  public String getContentSignature() {
    return contentSignature;
  }

  public long getFetchedDate() {
    return lastFetchedDate;
  }

  public long getEmittedDate() {
    return lastEmittedDate;
  }

  public boolean hasLinks() {
    return null != linksC;
  }

  /**
   * Returns a newly decoded set on each call, or null (never an empty set) when nothing was
   * stored; iteration follows HashSet order, not the order it was given in.
   */
  public Set<String> getLinks() {
    return getCompressed(linksC, "links");
  }

  public boolean hasEmbeddedIDs() {
    return null != embeddedIDsC;
  }

  public Set<String> getEmbeddedIDs() {
    return getCompressed(embeddedIDsC, "embedded-IDs");
  }

  public boolean hasDiscardedEmbeddedIDs() {
    return null != embeddedDiscardedIDsC;
  }

  public Set<String> getDiscardedEmbeddedIDs() {
    return getCompressed(embeddedDiscardedIDsC, "discarded-embedded-IDs");
  }

  public boolean hasIntegerEmbeddedIDs() {
    return null != simpleEmbeddedIDsC;
  }

  /**
   * Reverses setIntegerEmbeddedIDs: "3^doc" is split at the first '^' (index 1) into counter 3 and
   * parent "doc". Returns null when nothing was stored.
   */
  public Map<String, Integer> getIntegerEmbeddedIDs() {
    Map<String, Integer> integerIDs = null;

    Set<String> integerIDStrs = getCompressed(simpleEmbeddedIDsC, "integer-embedded-IDs");

    if (null != integerIDStrs) {
      integerIDs = new HashMap<>(integerIDStrs.size());
      // Format produced in setIntegerEmbeddedIDs: counter + EmbeddedContent.SEP + parent
      for (String integerIDStr : integerIDStrs) {
        int idx = integerIDStr.indexOf(EmbeddedContent.SEP_CHAR);
        // Fall back to '#' as the separator
        if (idx == -1) {
          idx = integerIDStr.indexOf("#");
        }
        // An entry with neither separator aborts the whole decode, not just that entry.
        if (idx == -1) {
          throw new RuntimeException("Could not find an embedded ID separator char in ID " + integerIDStr);
        }
        // A prefix that is not a decimal integer throws NumberFormatException. Splitting at the
        // first separator lets the parent itself contain '^'.
        int counter = Integer.valueOf(integerIDStr.substring(0, idx));
        String parent = integerIDStr.substring(idx + 1, integerIDStr.length());
        integerIDs.put(parent, counter);
      }
    }

    return integerIDs;
  }

  public CrawlItemException getError() {
    return error;
  }

  public int getErrorCount() {
    return errorCount;
  }

  public boolean hasContent() {
    return null != content;
  }

  public Content getContent() {
    return content;
  }

  public boolean isFetched() {
    return this.fetched;
  }

  public boolean isDedupeable() {
    return null != content && content.isDedupeable();
  }

  public String getOrigID() {
    // Falls back to id when no original ID was set, which includes every deserialized item.
    return (null == origID ? id : origID);
  }

  public boolean isFailedEmit() {
    return failedEmit;
  }

  public boolean isDiscarded() {
    return null != discardMessage;
  }

  public boolean isEmitted() {
    // Only a positive emitted date counts, so setEmittedDate(0) makes the item read as not
    // emitted.
    return lastEmittedDate > 0;
  }

  public boolean isLinked() {
    return linked;
  }

  public boolean isError() {
    return null != error;
  }

  /**
   * Clears the discard, error and attempt flags but keeps errorCount, signatures, link sets, dates
   * and the linked flag; use clearError to zero the count.
   */
  public void reset() {
    discardMessage = null;
    error = null;
    fetched = false;
    failedEmit = false;
  }

  @Override
  public int hashCode() {
    // Throws NullPointerException if the ID is null; equals dereferences the other item's ID in
    // the same way.
    return id.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    return this == o || (o instanceof CrawlItem && ((CrawlItem) o).id.equals(id));
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("id: ").append(id).append(Utils.NEWLINE);
    sb.append("parentID: ").append(parentID).append(Utils.NEWLINE);
    sb.append("batchID: ").append(batchID).append(Utils.NEWLINE);
    sb.append("depth: ").append(depth).append(Utils.NEWLINE);
    // A fetched date of 0 that was never set is printed as the epoch rather than left out.
    sb.append("fetchedDate: ").append(new Date(lastFetchedDate).toString()).append(Utils.NEWLINE);
    if (isEmitted()) {
      sb.append("emittedDate: ").append(new Date(lastEmittedDate).toString()).append(Utils.NEWLINE);
    }
    sb.append("lastModified: ").append(new Date(lastModified).toString()).append(Utils.NEWLINE);
    sb.append("contentSignature: ").append(contentSignature).append(Utils.NEWLINE);
    sb.append("signature: ").append(signature).append(Utils.NEWLINE);
    sb.append("linked: ").append(isLinked()).append(Utils.NEWLINE);
    sb.append("discarded: ").append(isDiscarded()).append(Utils.NEWLINE);
    if (isDiscarded()) {
      sb.append("discardMessage: ").append(discardMessage).append(Utils.NEWLINE);
    }
    if (hasLinks()) {
      sb.append("links:").append(Utils.NEWLINE);
      for (String link : getLinks()) {
        sb.append("\t").append(link).append(Utils.NEWLINE);
      }
    }
    if (isError()) {
      sb.append("errorCount: ").append(errorCount).append(Utils.NEWLINE);
      sb.append("error:").append(Utils.NEWLINE);
      for (String s : ExceptionUtils.getStackFrames(error)) {
        sb.append("\t").append(s).append(Utils.NEWLINE);
      }
    }
    return sb.toString();
  }

  /**
   * Builds an insertion-ordered map for reporting. Dates become Date objects except lastModified,
   * which stays a raw long, and optional parts appear only when present.
   */
  public LinkedHashMap<String, Object> toSimpleMap() {
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    m.put("itemID", id);
    m.put("parentID", parentID);
    m.put("batchID", batchID);
    m.put("depth", depth);
    m.put("fetchedDate", new Date(lastFetchedDate));
    if (isEmitted()) {
      m.put("emittedDate", new Date(lastEmittedDate));
    }
    m.put("lastModified", lastModified);
    m.put("contentSignature", contentSignature);
    m.put("signature", signature);
    m.put("linked", isLinked());
    m.put("discarded", isDiscarded());
    if (isDiscarded()) {
      m.put("discardMessage", discardMessage);
    }
    if (hasLinks()) {
      m.put("links", getLinks());
    }
    if (hasEmbeddedIDs()) {
      m.put("embeddedIDs", getEmbeddedIDs());
    }
    if (hasDiscardedEmbeddedIDs()) {
      m.put("embeddedDiscardedIDs", getDiscardedEmbeddedIDs());
    }
    if (hasIntegerEmbeddedIDs()) {
      Map<String, Integer> im = getIntegerEmbeddedIDs();
      List<String> imStrs = new ArrayList<>(im.size());
      for (Map.Entry<String, Integer> imme : im.entrySet()) {
        // Written as parent, SEP, counter, for example "doc^3", which is the reverse of the stored
        // "3^doc" form.
        imStrs.add(imme.getKey() + EmbeddedContent.SEP + imme.getValue());
      }
      m.put("integerEmbeddedIDs", imStrs);
    }
    if (isError()) {
      m.put("error", getError());
    }

    return m;
  }

  /**
   * Returns null for null or empty input so the has* checks see no data. Otherwise the elements
   * are packed by Utils and compressed, and an IOException is rethrown unchecked with the field
   * name and item ID.
   */
  private byte[] setCompressed(Set<String> s, String nameIfError) {
    if (null == s || s.isEmpty()) {
      return null;
    } else {
      try {
        return Utils.compress(Utils.stringArrayToByteArray(s.toArray(new String[s.size()])));
      } catch (IOException e) {
        throw new RuntimeException("Failed to persist " + nameIfError + " for '" + getID() + "'", e);
      }
    }
  }

  /**
   * Inverse of setCompressed; a decode failure is rethrown unchecked with the field name and item
   * ID.
   */
  private Set<String> getCompressed(byte[] b, String nameIfError) {
    if (null == b) {
      return null;
    } else {
      try {
        return new HashSet<>(Arrays.asList(Utils.byteArrayToStringArray(Utils.decompress(b))));
      } catch (IOException e) {
        throw new RuntimeException("Failed to decompress " + nameIfError + " for '" + getID() + "'", e);
      }
    }
  }

  public void setDeleteByField(String deleteByField) {
    this.deleteByField = deleteByField;
  }

  public String getDeleteByField() {
    return (deleteByField);
  }
}
