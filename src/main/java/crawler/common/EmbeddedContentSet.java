package crawler.common;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Embedded-content container over embedded content that is already at hand (an array, an Iterable or an Iterator).
 */
public class EmbeddedContentSet extends EmbeddedContentContainer {

  private final PeekingIterator<EmbeddedContent> itr;

  public EmbeddedContentSet(EmbeddedContent... ec) {
    this(Arrays.asList(ec));
  }

  public EmbeddedContentSet(Iterable<EmbeddedContent> ec) {
    this(ec.iterator());
  }

  public EmbeddedContentSet(Iterator<EmbeddedContent> ec) {
    this.itr = Iterators.peekingIterator(ec);
  }

  @Override
  public boolean hasNext() {
    return itr.hasNext();
  }

  @Override
  public String peekNextID() {
    return itr.peek().getID();
  }

  @Override
  public EmbeddedContent next() {
    return itr.next();
  }
}
