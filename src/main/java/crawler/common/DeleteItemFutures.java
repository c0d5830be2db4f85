package crawler.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Future;

/**
 * The pending results of the delete batches submitted to the crawler.
 */
public class DeleteItemFutures extends ArrayList<Future<Collection<DeleteItem>>> {

  private static final long serialVersionUID = Version.CURRENT.getMajorVersion();
}
