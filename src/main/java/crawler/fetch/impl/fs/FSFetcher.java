/*
 * Reads items from a configured filesystem and turns each path into Content for the crawl. fetch
 * opens the filesystem lazily through checkFS and compares the caller's last-modified time and
 * signature with the current ones. It then returns an Unmodified marker, a directory with its
 * listing as links, a discard for size limits, a Filtered marker, a container split by the
 * optional Splitter, or the file's content read from the filesystem with its metadata. init must
 * run before fetch, and shutdown closes the shared filesystem.
 */
package crawler.fetch.impl.fs;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSFactory;
import crawler.common.filesystem.SignatureEnabledFS;
import crawler.common.filesystem.StreamableFS;
import crawler.common.splitter.Splitter;
import crawler.common.util.FieldNameUtil;
import crawler.fetch.Fetcher;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetcher for filesystem data
 */
public class FSFetcher implements Fetcher {

  private static Logger LOG = LoggerFactory.getLogger(FSFetcher.class);

  protected FS fs;

  private int maxSizeBytes;
  // don't waste time parsing tiny files
  private int minSizeBytes;
  private boolean addFileMetadata;

  /**
   * Set only when the filesystem is a StreamableFS, which keeps the cast in
   * getSplitterInputStreamCallable valid.
   */
  private Splitter splitter;
  private CrawlConfig config;

  /**
   * Init the FSFetcher.
   * @param config the Configuration to configure the fetcher.
   */
  @Override
  public void init(CrawlConfig.View config) throws ComponentInitException {
    this.fs = FSFactory.getFS(config, "fs");
    this.maxSizeBytes = config.getInteger("maxSizeBytes");
    this.minSizeBytes = config.getInteger("minSizeBytes");
    this.addFileMetadata = config.getBoolean("addFileMetadata");
    this.config = config.getFullConfig();
    if(config.hasSplitter() && (fs instanceof StreamableFS)) {
      this.splitter = config.getSplitter();
    }
  }

  @Override
  public Content fetch(String origID, long lastModified, String signature) throws Exception {

    checkFS();

    String aPath = fs.getAbsolutePath(origID);
    // An alias is a path whose absolute form differs from the given one; the message names both so
    // a broken alias can be told from a missing file.
    if(!fs.exists(origID)) {
      if(null != aPath && !origID.equals(aPath))
        throw new IllegalArgumentException("Non-existent file alias: "+origID+" -> "+aPath);
      else
        throw new IllegalArgumentException("Non-existent file: "+origID);
    }

    long newLastModifed = fs.getLastModified(origID);
    String newSignature = (fs instanceof SignatureEnabledFS) ?
            ((SignatureEnabledFS)fs).getSignature(origID) : null;
    boolean isDirectory = fs.isDirectory(aPath);

    // Re-fetch on a directory or alias, on a zero lastModified with a signature, on a non-zero
    // lastModified that is new or differs from the caller's, or on a signature that is new or
    // differs. A file with stored and current lastModified both 1000 and no signature falls
    // through to Unmodified, while a change to 2000 triggers a fetch.
    if(    (isDirectory || !aPath.equals(origID)) | // dir or alias is always re-fetched
            (0 == newLastModifed && null != newSignature) | // zero lastmod and non-zero signature
            (0 != newLastModifed &&  // only valid lastModified
                    (0 == lastModified || lastModified != newLastModifed)) ||
            (null != newSignature && // only valid signature
                    (null == signature || !signature.equals(newSignature)))
    ) {

      Map<String, Object> metadata = normalizeMetadata(
              (addFileMetadata) ? fs.getMetadata(origID) : new HashMap<>());

      Content content;
      if(isDirectory) {
        content = new Content(aPath, newLastModifed, "Directory");
        String[] links = fs.getDirectoryListing(aPath);
        if(null != links) {
          content.setLinks(links);
        }

      }
      else {
        int length = fs.getLength(origID);
        // A non-positive maxSizeBytes, such as the -1 that validateConfig accepts, disables the
        // upper limit. With a limit of 1000, a 1500-byte file is discarded as Too large; its real
        // length and lastModified go into metadata, while the Content itself gets 0 and no
        // signature.
        if(length > maxSizeBytes && maxSizeBytes > 0) {
          metadata.put("length_l", length);
          metadata.put("lastModified", newLastModifed);
          return Content.createDiscardContent(aPath, 0L, null, "Too large", metadata);
        }
        else if(length < minSizeBytes) {
          metadata.put("length_l", length);
          metadata.put("lastModified", newLastModifed);
          return Content.createDiscardContent(aPath, 0L, null, "Too small", metadata);
        }
        else {
          // filter returns false unless a subclass overrides the interface default.
          if( filter(aPath ) ) {
            return new Content(aPath, 0L, null, "Filtered");
          }

          // The splitter receives a Callable rather than an open stream, so the stream is opened
          // only if the splitter asks for it.
          if(null != splitter && splitter.shouldSplit(aPath, null)) {
            content = new Content(aPath, newLastModifed, newSignature, "Container");
            content.setEmbeddedContent(splitter.split(aPath,
                    metadata.containsKey("name") ? (String)metadata.get("name") : null,
                    null, getSplitterInputStreamCallable(aPath), config, metadata));
          }
          else {
            content = new Content(aPath, newLastModifed, newSignature, fs.read(origID));
            // Each metadata value is wrapped in a one-element array to match Content.set.
            metadata.forEach((key, value) -> content.set(key, new Object[]{value}));
          }
        }
      }

      return content;
    }
    else {
      return new Content(aPath, newLastModifed, newSignature, "Unmodified");
    }
  }

  /**
   * Keys pass through FieldNameUtil.normalize and values are unwrapped from FS.Metadata. If two
   * keys normalize to the same name, only one value survives.
   */
  private Map<String, Object> normalizeMetadata(Map<String, FS.Metadata> metadata) {
    Map<String, Object> map = new HashMap<>();
    metadata.forEach((key, value) -> map.put(FieldNameUtil.normalize(key), value.getValue()));
    return map;
  }

  @Override
  public void shutdown() {
    try {
      fs.close();
    }
    catch (FSException e) {
      LOG.error("Failed to close the filesystem", e);
    }
  }

  /**
   * Validate the config
   * @param testConfig  the config to test
   * @throws CrawlConfigException if the config is invalid
   */
  @Override
  public void validateConfig(CrawlConfig.View testConfig)  throws CrawlConfigException{
    // try-with-resources closes the test filesystem right after it opens, so only the ability to
    // open is checked.
    try (
      FS fs = FSFactory.getFS(testConfig, "fs")
    )
    {
      fs.open();
    } catch (ComponentInitException| FSException e) {
      throw new CrawlConfigException("fs", "Failed to initialize and open the FS", e);
    }
    int maxSizeBytes = testConfig.getInteger("maxSizeBytes");
    if (maxSizeBytes <= 0 && maxSizeBytes != -1){
      throw new CrawlConfigException("maxSizeBytes", "maxSizeBytes must be either -1 or > 0");
    }
    int minSizeBytes = testConfig.getInteger("minSizeBytes");
    if (minSizeBytes < 0){
      throw new CrawlConfigException("minSizeBytes", "minSizeBytes must be >= 0");
    }
  }

  /**
   * Check if the fs is open, and if not, double check that it is and open it if necessary.
   * @throws FSException  if in checking or opening the fs, an exception occurs
   */
  protected void checkFS() throws FSException {
    // The unsynchronized test skips the lock once the filesystem is open. The second test inside
    // the lock stops two threads from both opening it.
    if (!fs.isOpen()){
      synchronized (this){
        if (!fs.isOpen()){
          fs.open();
        }
      }
    }
  }

  private Callable<InputStream> getSplitterInputStreamCallable(String id) {
    return new Callable<InputStream>() {
      @Override
      public InputStream call() throws Exception {
        return ((StreamableFS)fs).getInputStream(id);
      }
    };
  }
}
