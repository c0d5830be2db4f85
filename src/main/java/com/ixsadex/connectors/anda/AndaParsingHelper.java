/*
 * Copies selected parser metadata from a parser context onto crawled content or embedded content,
 * walking its non-internal entries and renaming each accepted key with a looked-up suffix.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.connectors.utils.ParsingHelper;

import crawler.common.Content;
import crawler.common.EmbeddedContent;

/**
 * Helper class to assign specific parser metadata fields like title, body, etc to a crawled document.
 */
public class AndaParsingHelper {

  public static void assignParserMetadataFields(ParserContext parserContext, Content content) {
    parserContext.forEachNonInternal((k, vs) -> {
      String suffix = ParserContext.PRIMARY_PARSER_FIELDS.get(k);

      // Keys missing from the primary-field map and null or empty value lists are skipped, so only
      // primary fields that carry values get written.
      if (suffix != null && vs != null && !vs.isEmpty()) {
        String name = ParsingHelper.createParserFieldName(k, suffix);
        content.set(name, vs);
      }
    });
  }


  /**
   * Same filtering and naming as the overload above, applied to embedded content.
   */
  public static void assignParserMetadataFields(ParserContext parserContext, EmbeddedContent content) {
    parserContext.forEachNonInternal((k, vs) -> {
      String suffix = ParserContext.PRIMARY_PARSER_FIELDS.get(k);

      if (suffix != null && vs != null && !vs.isEmpty()) {
        String name = ParsingHelper.createParserFieldName(k, suffix);
        content.set(name, vs);
      }
    });
  }
}
