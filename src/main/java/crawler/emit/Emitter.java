package crawler.emit;

import crawler.common.Component;
import crawler.common.Content;

import java.util.List;
import java.util.Map;

/**
 * Sends crawled content, and deletes, to where it is indexed.
 */
public interface Emitter extends Component<Emitter> {

  /**
   * Emits a batch of content.
   *
   * @param contentList the content to emit
   * @throws Exception if the batch failed; the crawler then retries each item on its own
   */
  void emit(List<Content> contentList) throws Exception;

  /**
   * Deletes a batch of items.
   *
   * @param deletes map of item ID to the name of the field that holds the ID
   * @throws Exception if the batch failed
   */
  void delete(Map<String, String> deletes) throws Exception;
}
