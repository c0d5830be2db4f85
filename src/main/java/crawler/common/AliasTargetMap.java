package crawler.common;

import java.util.HashMap;

/**
 * The aliases of a defunct signature, each with its target, kept in the crawldb until they are re-inserted or
 * re-crawled.
 */
public class AliasTargetMap extends HashMap<String, AliasTarget> {

  public static final long serialVersionUID = Version.CURRENT.getMajorVersion();

  public AliasTargetMap(int initialCapacity) {
    super(initialCapacity);
  }
}
