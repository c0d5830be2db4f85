package crawler.common.filesystem;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contract for file systems that can read and write files as streams. The caller closes the streams.
 */
public interface StreamableFS extends FS {

  InputStream getInputStream(String path) throws FSException;

  OutputStream getOutputStream(String path) throws FSException;
}
