package crawler.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The aliases of a canonical ID in the crawldb's inverse-alias map, with the content signature of the canonical
 * item when it was deduped (0 when there is none).
 */
public class Aliases extends HashSet<String> {

  public static final long serialVersionUID = Version.CURRENT.getMajorVersion();

  private final long signature;

  public Aliases() {
    this(0L);
  }

  public Aliases(long signature) {
    this.signature = signature;
  }

  public long getSignature() {
    return signature;
  }

  public Map<String, Object> toSimpleMap() {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("aliases", new ArrayList<>(this));
    m.put("signature", signature);
    return m;
  }
}
