/*
 * Defines a read-only file-system abstraction identified by a URI scheme, which callers open,
 * query by string paths and then close. Queries cover path resolution, existence, directory
 * listings, timestamps, length, whole-file or into-buffer reads, and per-path metadata. Every path
 * operation can fail with FSException. Metadata values are returned in a map keyed by the names in
 * Metadata.Keys, each entry carrying its value together with its runtime class.
 */
package crawler.common.filesystem;

import crawler.common.Component;

import java.util.Map;

/**
 * File system abstraction.
 */
public interface FS extends Component<FS>, AutoCloseable {
	String getScheme();

	boolean isOpen();

	void open() throws FSException;

	void close() throws FSException;

	String getFileSeparator();

	String getAbsolutePath(String path) throws FSException;

	boolean exists(String path) throws FSException;

	String getName(String path) throws FSException;

	String getParent(String path) throws FSException;

	boolean isDirectory(String path) throws FSException;

	String[] getDirectoryListing(String path) throws FSException;

	long getLastModified(String path) throws FSException;

	int getLength(String path) throws FSException;

	byte[] read(String path) throws FSException;

	void read(String path, byte[] buffer) throws FSException;

	Map<String, Metadata> getMetadata(String path) throws FSException;

	/**
	 * Pairs a metadata value with its Class so that readers of the untyped map can check or cast
	 * the value safely.
	 */
	public class Metadata<T> {
		
		public static class Keys {
			public static final String OWNER = "owner";
			public static final String GROUP = "group";
			public static final String ACLS = "acls";
			public static final String CREATED = "created";
			public static final String NAME = "name";
			/**
			 * ALL holds four keys; NAME is not among them.
			 */
			public static final String[] ALL = { CREATED, ACLS, GROUP, OWNER };
		};
		
		private T value;
		private Class<T> type;

		public Metadata(T value, Class<T> type) {
			this.value = value;
			this.type = type;
		}

		public T getValue() {
			return value;
		}

		public Class<T> getType() {
			return type;
		}

	}

}
