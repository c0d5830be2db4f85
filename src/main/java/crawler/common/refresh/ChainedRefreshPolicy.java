/*
 * Combines a list of policies with short-circuit logic: shouldRefresh returns at the first policy
 * that says yes, and insertAsCandidate returns at the first that says no. The list order therefore
 * decides which policy is consulted and named in the log. With diagnosticMode on, each decision is
 * logged at info level with the deciding policy's simple class name.
 */
package crawler.common.refresh;

import crawler.common.CrawlItem;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combines several refresh policies: an item is refreshed when any policy wants it refreshed, and
 * inserted as a candidate only when every policy agrees.
 */
public class ChainedRefreshPolicy implements RefreshPolicy {
  private static final Logger LOG = LoggerFactory.getLogger(ChainedRefreshPolicy.class);

  private final List<RefreshPolicy> policies;
  private final boolean diagnosticMode;

  public ChainedRefreshPolicy(List<RefreshPolicy> policies, boolean diagnosticMode) {
    // Copies the list so later changes to the caller's list don't alter the chain; an empty list
    // refreshes nothing and inserts everything.
    this.policies = new ArrayList<RefreshPolicy>(policies);
    this.diagnosticMode = diagnosticMode;
  }

  @Override
  public boolean shouldRefresh(CrawlItem ci) {
    for (RefreshPolicy policy : policies) {
      if (policy.shouldRefresh(ci)) {
        if (diagnosticMode) {
          LOG.info("Refreshing '{}' per {}", ci.getID(), policy.getClass().getSimpleName());
        }
        return true;
      }
    }
    if (diagnosticMode) {
      LOG.info("Not refreshing '{}'", ci.getID());
    }
    return false;
  }

  @Override
  public boolean insertAsCandidate(CrawlItem ci) {
    for (RefreshPolicy policy : policies) {
      if (!policy.insertAsCandidate(ci)) {
        if (diagnosticMode) {
          LOG.info("Not inserting '{}' as a candidate per {}", ci.getID(), policy.getClass().getSimpleName());
        }
        return false;
      }
    }
    return true;
  }
}
