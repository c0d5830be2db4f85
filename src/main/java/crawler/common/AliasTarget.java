package crawler.common;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The target of an alias in the crawldb: the ID an aliased item resolved to (by redirect or dedupe), with the
 * parent, batch and depth of the alias so that it can be re-crawled when the alias expires.
 */
public class AliasTarget implements Serializable {

  public static final long serialVersionUID = Version.CURRENT.getMajorVersion();

  private final String id;
  private String parentID;
  private final long batchID;
  private int depth;
  private int age;
  private boolean linked;

  public AliasTarget(String id, String parentID, long batchID, int depth) {
    this.id = id;
    this.parentID = parentID;
    this.batchID = batchID;
    this.depth = depth;
    this.linked = true;
  }

  public String getID() {
    return id;
  }

  public String getParentID() {
    return parentID;
  }

  public void setParentID(String parentID) {
    this.parentID = parentID;
  }

  public long getBatchID() {
    return batchID;
  }

  public int getDepth() {
    return depth;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  /**
   * @return the number of crawl cycles this alias has lived through
   */
  public int getAge() {
    return age;
  }

  public void incAge() {
    age++;
  }

  public boolean isLinked() {
    return linked;
  }

  public void link() {
    this.linked = true;
  }

  public void unlink() {
    this.linked = false;
  }

  public Map<String, Object> toSimpleMap() {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("targetID", id);
    m.put("parentID", parentID);
    m.put("batchID", batchID);
    m.put("depth", depth);
    m.put("age", age);
    m.put("linked", linked);
    return m;
  }
}
