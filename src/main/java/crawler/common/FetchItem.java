package crawler.common;

import crawler.common.util.Utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A crawl item while it is being fetched and processed: it wraps the item's {@link CrawlItem} (the state kept in
 * the crawldb) and adds what the fetch found out (the fetched ID, the out-links, a delete request). After the
 * crawldb has processed it, {@link #merge(boolean)} folds the fetch results into the crawl item.
 */
public class FetchItem {

  private final String id;
  private final CrawlItem crawlItem;
  private volatile String fetchedID;
  private volatile Set<String> links;
  private volatile Map<String, String> linksMap;
  private volatile boolean deleted;

  public FetchItem(CrawlItem crawlItem) {
    this.crawlItem = crawlItem;
    this.id = crawlItem.getID();
  }

  public CrawlItem getCrawlItem() {
    return crawlItem;
  }

  /**
   * @return the ID the item was requested by (the crawldb key of its candidate)
   */
  public String getID() {
    return id;
  }

  /**
   * @return the ID of the fetched content, which differs from {@link #getID()} when the item is an alias (e.g. a
   * redirect); null until the item was fetched
   */
  public String getFetchedID() {
    return fetchedID;
  }

  public void setFetchedID(String fetchedID) {
    this.fetchedID = fetchedID;
  }

  public boolean isAlias() {
    return null != fetchedID && !fetchedID.equals(id);
  }

  public String getParentID() {
    return crawlItem.getParentID();
  }

  public long getBatchID() {
    return crawlItem.getBatchID();
  }

  public int getDepth() {
    return crawlItem.getDepth();
  }

  public void setDepth(int depth) {
    crawlItem.setDepth(depth);
  }

  public long getLastModified() {
    return crawlItem.getLastModified();
  }

  public void setLastModified(long lastModified) {
    crawlItem.setLastModified(lastModified);
  }

  public long getFetchedDate() {
    return crawlItem.getFetchedDate();
  }

  public void setFetchedDate(long fetchedDate) {
    crawlItem.setFetchedDate(fetchedDate);
  }

  public void setEmittedDate(long emittedDate) {
    crawlItem.setEmittedDate(emittedDate);
  }

  public boolean isEmitted() {
    return crawlItem.isEmitted();
  }

  public boolean isFetched() {
    return crawlItem.isFetched();
  }

  public void setFetched(boolean fetched) {
    crawlItem.setFetched(fetched);
  }

  public long getSignature() {
    return crawlItem.getSignature();
  }

  public void setSignature(long signature) {
    crawlItem.setSignature(signature);
  }

  public void clearSignature() {
    crawlItem.clearSignature();
  }

  public String getContentSignature() {
    return crawlItem.getContentSignature();
  }

  public void setContentSignature(String contentSignature) {
    crawlItem.setContentSignature(contentSignature);
  }

  public boolean hasContent() {
    return crawlItem.hasContent();
  }

  public Content getContent() {
    return crawlItem.getContent();
  }

  public void setContent(Content content) {
    crawlItem.setContent(content);
  }

  public boolean isDedupeable() {
    return crawlItem.isDedupeable();
  }

  public boolean isError() {
    return crawlItem.isError();
  }

  public CrawlItemException getError() {
    return crawlItem.getError();
  }

  public void setError(CrawlItemException e) {
    crawlItem.setError(e);
  }

  public void clearError() {
    crawlItem.clearError();
  }

  public boolean isDiscarded() {
    return crawlItem.isDiscarded();
  }

  /**
   * Discards this item, counting it in the given counter the first time it is discarded.
   *
   * @param discardMessage why the item is discarded
   * @param discardedCounter the counter of discarded items
   */
  public void discard(String discardMessage, AtomicLong discardedCounter) {
    if (!crawlItem.isDiscarded()) {
      discardedCounter.incrementAndGet();
    }
    crawlItem.discard(discardMessage);
  }

  public boolean isDeleted() {
    return deleted;
  }

  /**
   * Marks this item to be deleted from the index.
   *
   * @param deleteByField the field that holds the ID to delete by
   */
  public void delete(String deleteByField) {
    this.deleted = true;
    crawlItem.setDeleteByField(deleteByField);
  }

  public boolean hasLinks() {
    return null != links && !links.isEmpty();
  }

  public Set<String> getLinks() {
    return links;
  }

  public void setLinks(Set<String> links) {
    this.links = links;
  }

  public boolean hasLinksMap() {
    return null != linksMap && !linksMap.isEmpty();
  }

  /**
   * @return the out-links found with their content signatures, or null
   */
  public Map<String, String> getLinksMap() {
    return linksMap;
  }

  public void setLinksMap(Map<String, String> linksMap) {
    this.linksMap = linksMap;
  }

  public Set<String> getEmbeddedIDs() {
    return crawlItem.getEmbeddedIDs();
  }

  public Set<String> getDiscardedEmbeddedIDs() {
    return crawlItem.getDiscardedEmbeddedIDs();
  }

  public Map<String, Integer> getIntegerEmbeddedIDs() {
    return crawlItem.getIntegerEmbeddedIDs();
  }

  /**
   * Folds the fetch results into the crawl item: an alias takes the fetched ID (keeping the requested ID as its
   * original ID, the key of its candidate), and the out-links are kept only if asked to.
   *
   * @param retainOutlinks whether the crawl item keeps its out-links
   */
  public void merge(boolean retainOutlinks) {
    if (isAlias()) {
      crawlItem.setOrigID(id);
      crawlItem.setID(fetchedID);
    }

    Set<String> outlinks = null;
    if (retainOutlinks && (hasLinks() || hasLinksMap())) {
      outlinks = new HashSet<>();
      if (hasLinks()) {
        outlinks.addAll(links);
      }
      if (hasLinksMap()) {
        outlinks.addAll(linksMap.keySet());
      }
    }
    crawlItem.setLinks(outlinks);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    return this == o || (o instanceof FetchItem && ((FetchItem) o).id.equals(id));
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (null != fetchedID && !fetchedID.equals(id)) {
      sb.append("fetchedID: ").append(fetchedID).append(Utils.NEWLINE);
    }
    if (deleted) {
      sb.append("deleted: true").append(Utils.NEWLINE);
    }
    sb.append(crawlItem.toString());
    return sb.toString();
  }
}
