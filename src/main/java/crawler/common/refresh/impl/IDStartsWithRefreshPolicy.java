package crawler.common.refresh.impl;

import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;

/**
 * Refreshes the items whose ID begins with one of the given prefixes.
 */
public class IDStartsWithRefreshPolicy implements RefreshPolicy {
  private final String[] prefixes;

  public IDStartsWithRefreshPolicy(String[] prefixes) {
    this.prefixes = prefixes.clone();
  }

  @Override
  public boolean shouldRefresh(CrawlItem ci) {
    String id = ci.getID();
    for (String prefix : prefixes) {
      if (id.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }
}
