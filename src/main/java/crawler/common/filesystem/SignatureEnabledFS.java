package crawler.common.filesystem;

/**
 * Contract for file systems that support returning a file signature along with
 * a path.
 */
public interface SignatureEnabledFS extends FS {

	String getSignature(String path) throws FSException;

}
