/*
 * Implements file operations on the local disk through java.io.File checks and the static helpers
 * in the nested LocalFSUtils class, which wrap each IOException in an FSException naming the
 * failing path. Paths returned by getAbsolutePath and getDirectoryListing are resolved through
 * symbolic links, and directory paths end with the separator from getFileSeparator. Each stream
 * getter opens a new stream per call, which the caller must close.
 */
package crawler.common.filesystem.impl;

import crawler.common.filesystem.FSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

public class RAMStoreLocalFS extends LocalFS {

    public RAMStoreLocalFS() {
        super();
    }

    @Override
    public String getAbsolutePath(String path) throws FSException {
        return LocalFSUtils.getAbsolutePath(path, getFileSeparator());
    }

    @Override
    public boolean exists(String path) {
        // Reports a missing path as false rather than throwing, unlike most other operations here.
        return new File(path).exists();
	}

    @Override
    public void delete(String path) throws FSException {
        LocalFSUtils.delete(path);
    }

    @Override
    public int getLength(String path) throws FSException {
        return LocalFSUtils.getLength(path);
    }

    @Override
    public String getName(String path) {
        return new File(path).getName();
    }

    @Override
    public String getParent(String path) {
        return new File(path).getParent();
    }

    @Override
    public String[] getDirectoryListing(String path) throws FSException {
        return LocalFSUtils.getDirectoryListing(path, getFileSeparator());
    }

    @Override
    public boolean isDirectory(String path) {
        return new File(path).isDirectory();
    }

    @Override
    public FileInputStream getInputStream(String filePath) throws FSException {
        return LocalFSUtils.getInputStream(filePath);
    }

    @Override
    public FileOutputStream getOutputStream(String filePath) throws FSException {
        return LocalFSUtils.getOutputStream(filePath);
    }

    public static class LocalFSUtils {

        public static String getAbsolutePath(String path, String separator) throws FSException {
            try {
                // toRealPath needs the path to exist and resolves links, so a missing path or a
                // broken link fails here and surfaces as an FSException.
                Path p = Paths.get(path).toRealPath();
                String cPath = p.toString();
                // With separator "/", a directory "/tmp/data" becomes "/tmp/data/", a regular file
                // is left unchanged, and the root "/" is not given a second slash.
                if (Files.isDirectory(p) && !cPath.endsWith(separator)) {
                    cPath += separator;
                }
                return cPath;
            } catch (IOException e) {
                throw new FSException("Failed to get the absolute path: " + path, e);
            }
        }

        public static void delete(String path) throws FSException {
            try {
                File file = new File(path);
                // Directories are removed with their contents. Anything else goes to Files.delete,
                // which fails on a missing path, so deleting a nonexistent path raises
                // FSException.
                if (file.isDirectory()) {
                    FileUtils.deleteDirectory(file);
                } else {
                    Files.delete(Paths.get(path));
                }
            } catch (IOException e) {
                throw new FSException("Failed to delete: " + path, e);
            }
        }

        public static int getLength(String path) throws FSException {
            // File.length returns 0 for a missing file instead of failing. Sizes are capped to fit
            // an int: a 3 GiB file (3221225472 bytes) reports 2147483647.
            long length = new File(path).length();
            if (length > Integer.MAX_VALUE)
                return Integer.MAX_VALUE;
            else
                return (int) length;
        }

        public static String[] getDirectoryListing(String path, String separator) throws FSException {

            File dir = new File(path);
            if (dir.exists()) {
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    // listFiles returns null when the directory cannot be read; that case yields
                    // an empty array rather than an error.
                    String[] paths = null == files ? new String[0] : new String[files.length];
                    if (null != files) {
                        for (int i = 0; i < files.length; ++i) {
                            // Each entry goes through getAbsolutePath, so one broken link among
                            // the entries makes the whole listing fail. Order follows listFiles
                            // and is not sorted.
                            paths[i] = getAbsolutePath(files[i].toString(), separator);
                        }
                    }
                    return paths;
                } else {
                    throw new FSException("'" + path + "' is not a directory");
                }
            } else {
                throw new FSException("'" + path + "' does not exist");
            }

        }

        public static FileInputStream getInputStream(String filePath) throws FSException {
            try {
                // A missing or unreadable file throws FileNotFoundException, an IOException, which
                // is rethrown as FSException.
                return new FileInputStream(filePath);
            } catch (IOException e) {
                throw new FSException("Failed to get an input-stream: " + filePath, e);
            }
        }

        public static FileOutputStream getOutputStream(String filePath) throws FSException {
            try {
                // Opening creates the file or truncates an existing one; a missing parent
                // directory makes it fail.
                return new FileOutputStream(filePath);
            } catch (IOException e) {
                throw new FSException("Failed to get an output-stream: " + filePath, e);
            }
        }

    }

}
