// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.utils;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;

/**
 * Makes parser contexts for the resources a connector fetches, and names the fields parser metadata goes to.
 */
public final class ParsingHelper {

  public static final String PARSER_FIELD_PREFIX = "parser_";

  private ParsingHelper() {
  }

  /**
   * @return a context for the resource, with the ids of the raw document, collection, pipeline and parser as
   *     internal entries
   */
  public static ParserContext newContext(String resourceName, String contentType, String rawDocumentId,
                                         String collectionId, String pipelineId, String parserId) {
    DefaultParserContext context = new DefaultParserContext();
    context.setInitialResourceName(resourceName);
    context.setInitialContentType(contentType == null ? "*/*" : contentType);
    context.put("_rawDocumentId", rawDocumentId);
    context.put("_collection", collectionId);
    context.put("_pipeline", pipelineId);
    context.put("_parser", parserId);
    return context;
  }

  /** @return the name of the field that a parser metadata entry goes to, e.g. parser_fileName_s */
  public static String createParserFieldName(String name, String suffix) {
    return PARSER_FIELD_PREFIX + name + suffix;
  }
}
