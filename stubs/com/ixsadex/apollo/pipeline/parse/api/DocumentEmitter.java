// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

/**
 * Receives each document a parser makes, with the parser's context at that document.
 */
@FunctionalInterface
public interface DocumentEmitter {

  void emit(PipelineDocument document, ParserContext context);
}
