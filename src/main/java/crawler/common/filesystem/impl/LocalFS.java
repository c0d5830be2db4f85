/*
 * Implements the crawler's streamable and writeable file-system contracts over java.nio paths of
 * the host. It takes no settings, and open, close and shutdown only set a volatile flag that
 * isOpen reports; no other method checks it. getAbsolutePath and getDirectoryListing both pass
 * through withDirectorySeparator, so directories come back with a trailing separator and can be
 * told from files by name. Every I/O failure is rethrown as an FSException naming the path.
 */
package crawler.common.filesystem.impl;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.StreamableFS;
import crawler.common.filesystem.WriteableFS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local file system. Paths are file paths of this machine.
 * <p>
 * {@link #getAbsolutePath(String)} resolves a path that exists to its real path (symbolic links followed), with a
 * trailing separator for directories; so a path whose absolute path differs from it is an alias. A directory listing
 * names each child under the directory's real path without following the child's own links.
 */
public class LocalFS implements StreamableFS, WriteableFS {

  private static final Logger LOG = LoggerFactory.getLogger(LocalFS.class);

  /**
   * Volatile so that a call to open or close on one thread is seen by isOpen on another.
   */
  private volatile boolean open;

  public LocalFS() {
  }

  @Override
  public void init(CrawlConfig.View<FS> config) throws ComponentInitException {
    // the local file system has no settings
  }

  @Override
  public void validateConfig(CrawlConfig.View<FS> testConfig) throws CrawlConfigException {
    // the local file system has no settings
  }

  @Override
  public void shutdown() {
    close();
  }

  @Override
  public String getScheme() {
    return "file";
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public void open() throws FSException {
    open = true;
  }

  @Override
  public void close() {
    open = false;
  }

  @Override
  public String getFileSeparator() {
    return File.separator;
  }

  @Override
  public String getAbsolutePath(String path) throws FSException {
    // A missing path cannot go through toRealPath, which would throw. It is only made absolute and
    // normalized, with no links followed and no separator added: "a/../b" with working directory
    // /w gives "/w/b".
    Path p = Paths.get(path);
    if (!Files.exists(p)) {
      return p.toAbsolutePath().normalize().toString();
    }
    try {
      // toRealPath follows symbolic links. If /data/link points to the directory /srv/docs, the
      // result is "/srv/docs/" on a Unix-style system. If the file disappears after the exists
      // check, the IOException becomes an FSException.
      Path real = p.toRealPath();
      return withDirectorySeparator(real.toString(), Files.isDirectory(real));
    } catch (IOException e) {
      throw new FSException("Failed to get the absolute path: " + path, e);
    }
  }

  @Override
  public boolean exists(String path) throws FSException {
    return Files.exists(Paths.get(path));
  }

  @Override
  public String getName(String path) throws FSException {
    return new File(path).getName();
  }

  @Override
  public String getParent(String path) throws FSException {
    return new File(path).getParent();
  }

  @Override
  public boolean isDirectory(String path) throws FSException {
    return Files.isDirectory(Paths.get(path));
  }

  @Override
  public String[] getDirectoryListing(String path) throws FSException {
    Path dir = Paths.get(path);
    // Files.isDirectory follows links, so a link to a directory can be listed.
    if (!Files.isDirectory(dir)) {
      throw new FSException("'" + path + "' is not a directory");
    }
    // Lists the resolved directory, so each child is named under the real path. The child's own
    // link is not resolved, but Files.isDirectory follows it, so a link to a directory still gets
    // a trailing separator. try-with-resources closes the stream, which holds an open directory
    // handle.
    try (Stream<Path> children = Files.list(dir.toRealPath())) {
      String[] listing = children
          .map(child -> withDirectorySeparator(child.toString(), Files.isDirectory(child)))
          .toArray(String[]::new);
      // Files.list gives no order guarantee, so the listing is sorted by String order to keep it
      // stable.
      Arrays.sort(listing);
      return listing;
    } catch (IOException e) {
      throw new FSException("Failed to list the directory: " + path, e);
    }
  }

  @Override
  public long getLastModified(String path) throws FSException {
    try {
      return Files.getLastModifiedTime(Paths.get(path)).toMillis();
    } catch (IOException e) {
      throw new FSException("Failed to get the last-modified time: " + path, e);
    }
  }

  @Override
  public int getLength(String path) throws FSException {
    try {
      // The length is capped to fit the int return type; a 3 GiB file reports 2147483647.
      return (int) Math.min(Integer.MAX_VALUE, Files.size(Paths.get(path)));
    } catch (IOException e) {
      throw new FSException("Failed to get the length: " + path, e);
    }
  }

  @Override
  public byte[] read(String path) throws FSException {
    try {
      return Files.readAllBytes(Paths.get(path));
    } catch (IOException e) {
      throw new FSException("Failed to read: " + path, e);
    }
  }

  /**
   * Reads the start of a file, as much of it as fits in the buffer.
   */
  @Override
  public void read(String path, byte[] buffer) throws FSException {
    try (InputStream is = Files.newInputStream(Paths.get(path))) {
      // Reads until the buffer is full or the file ends; when the file is shorter than the buffer,
      // the remaining bytes of the buffer keep their old values.
      IOUtils.read(is, buffer);
    } catch (IOException e) {
      throw new FSException("Failed to read: " + path, e);
    }
  }

  /**
   * Returns the file's name, its creation time (epoch milliseconds), its owner and, where the file system has POSIX
   * attributes, its group and its permissions (as "acls", e.g. {@code rw-r--r--}).
   */
  @Override
  public Map<String, Metadata> getMetadata(String path) throws FSException {
    Path p = Paths.get(path);
    Map<String, Metadata> metadata = new HashMap<>();
    try {
      // Basic attributes are read first, so a missing file fails before any entry is added and no
      // partial map is returned.
      BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
      metadata.put(Metadata.Keys.NAME, new Metadata<>(getName(path), String.class));
      metadata.put(Metadata.Keys.CREATED, new Metadata<>(attrs.creationTime().toMillis(), Long.class));
      metadata.put(Metadata.Keys.OWNER, new Metadata<>(Files.getOwner(p).getName(), String.class));
      // The POSIX view is null on file systems without POSIX attributes, and then group and
      // permissions are left out. Files.getOwner can throw UnsupportedOperationException, which is
      // why that exception is caught along with IOException.
      if (null != Files.getFileAttributeView(p, PosixFileAttributeView.class)) {
        PosixFileAttributes posix = Files.readAttributes(p, PosixFileAttributes.class);
        metadata.put(Metadata.Keys.GROUP, new Metadata<>(posix.group().getName(), String.class));
        metadata.put(Metadata.Keys.ACLS,
            new Metadata<>(PosixFilePermissions.toString(posix.permissions()), String.class));
      }
    } catch (IOException | UnsupportedOperationException e) {
      throw new FSException("Failed to read the metadata: " + path, e);
    }
    return metadata;
  }

  @Override
  public void write(String path, byte[] data, boolean overwrite) throws FSException {
    try {
      // Without options, Files.write creates the file or truncates and replaces an existing one.
      // CREATE_NEW makes the create fail with FileAlreadyExistsException if the file exists; that
      // exception is caught before the general IOException because it is a subclass of it.
      if (overwrite) {
        Files.write(Paths.get(path), data);
      } else {
        Files.write(Paths.get(path), data, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
      }
    } catch (FileAlreadyExistsException e) {
      throw new FSException("File exists and is not to be overwritten: " + path, e);
    } catch (IOException e) {
      throw new FSException("Failed to write: " + path, e);
    }
  }

  @Override
  public void delete(String path) throws FSException {
    try {
      Path p = Paths.get(path);
      // NOFOLLOW_LINKS makes a link to a directory be removed as a link by Files.delete, instead
      // of deleting the target's contents. A real directory is removed recursively, because
      // Files.delete fails on a directory that is not empty.
      if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
        FileUtils.deleteDirectory(p.toFile());
      } else {
        Files.delete(p);
      }
      LOG.debug("Deleted {}", path);
    } catch (IOException e) {
      throw new FSException("Failed to delete: " + path, e);
    }
  }

  @Override
  public InputStream getInputStream(String path) throws FSException {
    try {
      // The caller owns the stream and must close it.
      return Files.newInputStream(Paths.get(path));
    } catch (IOException e) {
      throw new FSException("Failed to get an input-stream: " + path, e);
    }
  }

  @Override
  public OutputStream getOutputStream(String path) throws FSException {
    try {
      // With no options, the file is created, or truncated if it exists.
      return Files.newOutputStream(Paths.get(path));
    } catch (IOException e) {
      throw new FSException("Failed to get an output-stream: " + path, e);
    }
  }

  /**
   * Adds the separator only to directories that do not already end with one, so a root such as "/"
   * is not doubled.
   */
  private String withDirectorySeparator(String path, boolean isDirectory) {
    return (isDirectory && !path.endsWith(getFileSeparator())) ? path + getFileSeparator() : path;
  }
}
