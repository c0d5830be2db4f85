// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.pipeline.parse;

import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the parser of each parser configuration in the parser-config store.
 */
@Singleton
public class Parsers {

  private final ItemReadWriteStore<ParserConfig> store;

  @Inject
  public Parsers(ItemReadWriteStore<ParserConfig> store) {
    this.store = store;
  }

  /** @throws IllegalArgumentException when the store holds no parser configuration of that id */
  public ParsingComponent getParsingComponent(String parserId) {
    ItemReadStore.ItemAndVersion<ParserConfig> config = store.getItem(parserId);
    if (!config.isPresent()) {
      throw new IllegalArgumentException("No parser configuration with id '" + parserId + "'");
    }
    return new ParsingComponent(config.get());
  }
}
