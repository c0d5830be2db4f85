package crawler.common;

/**
 * Version of the crawldb format; the major version is also the serialVersionUID of the items kept in the crawldb.
 */
public final class Version {

  public static final Version CURRENT = new Version(4, 0);

  private final int majorVersion;
  private final int minorVersion;

  private Version(int majorVersion, int minorVersion) {
    this.majorVersion = majorVersion;
    this.minorVersion = minorVersion;
  }

  public int getMajorVersion() {
    return majorVersion;
  }

  public int getMinorVersion() {
    return minorVersion;
  }
}
