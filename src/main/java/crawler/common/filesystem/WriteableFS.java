package crawler.common.filesystem;

/**
 * Contract for file systems that can write and delete files.
 */
public interface WriteableFS extends FS {

  /**
   * Writes a file.
   *
   * @param path the file to write
   * @param data the whole content of the file
   * @param overwrite whether an existing file is replaced; if {@code false} and the file exists, this fails
   * @throws FSException if the file cannot be written
   */
  void write(String path, byte[] data, boolean overwrite) throws FSException;

  /**
   * Deletes a file, or a directory with everything under it.
   *
   * @param path the file or directory to delete
   * @throws FSException if it cannot be deleted
   */
  void delete(String path) throws FSException;
}
