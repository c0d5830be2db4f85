package crawler.transform;

import crawler.common.Component;
import crawler.common.Content;

/**
 * Changes the fields of content in place.
 */
public interface Transformer extends Component<Transformer> {

  void transform(Content content);
}
