package crawler.common.refresh.impl;

import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Refreshes the items whose ID is one of the given IDs (the start links), and the root items (no parent, depth 0)
 * that a start link aliased to, e.g. a directory's real path.
 */
public class IDExactMatchRefreshPolicy implements RefreshPolicy {
  private final Set<String> ids;

  public IDExactMatchRefreshPolicy(String[] ids) {
    this.ids = new HashSet<String>(Arrays.asList(ids));
  }

  @Override
  public boolean shouldRefresh(CrawlItem ci) {
    return ids.contains(ci.getID()) || (null == ci.getParentID() && 0 == ci.getDepth());
  }
}
