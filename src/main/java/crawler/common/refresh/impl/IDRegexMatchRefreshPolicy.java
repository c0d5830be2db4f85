package crawler.common.refresh.impl;

import crawler.common.ComponentInitException;
import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Refreshes the items whose ID matches one of the given regular expressions.
 */
public class IDRegexMatchRefreshPolicy implements RefreshPolicy {
  private final Pattern[] patterns;

  /**
   * @param regexes the regular expressions an item's ID is matched against
   * @throws ComponentInitException if a regex is mal-formatted
   */
  public IDRegexMatchRefreshPolicy(String[] regexes) throws ComponentInitException {
    patterns = new Pattern[regexes.length];
    for (int i = 0; i < regexes.length; ++i) {
      try {
        patterns[i] = Pattern.compile(regexes[i]);
      }
      catch (PatternSyntaxException e) {
        throw new ComponentInitException("Mal-formatted refresh regex: '" + regexes[i] + "'", e);
      }
    }
  }

  @Override
  public boolean shouldRefresh(CrawlItem ci) {
    for (Pattern pattern : patterns) {
      if (pattern.matcher(ci.getID()).matches()) {
        return true;
      }
    }
    return false;
  }
}
