// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The parser a parser configuration makes: it reads a text resource and makes one document per
 * non-empty line, with the line in "body"; the context is at the line's record number (from 0) and the
 * document's id is the context's absolute resource name.
 */
public class ParsingComponent {

  public static final String TEXT_CONTENT_TYPE = "text/plain";

  /** Told of each error the parse meets, with the context at that point. */
  @FunctionalInterface
  public interface ErrorHandler {
    void onError(Exception error, ParserContext context);
  }

  private final ParserConfig config;

  public ParsingComponent(ParserConfig config) {
    this.config = config;
  }

  /** @return whether the resource is text: its content type is text/* or unknown (*&#47;*) */
  public boolean hasMatchingParser(ParserContext context) {
    String type = context.getInitialContentType();
    return type == null || "*/*".equals(type) || type.startsWith("text/");
  }

  public void parse(InputStream in, ParserContext context, DocumentEmitter emitter, ErrorHandler errorHandler) {
    String type = context.getInitialContentType();
    context.setContentType(type == null || "*/*".equals(type) ? TEXT_CONTENT_TYPE : type);
    int record = 0;
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null && !Thread.currentThread().isInterrupted()) {
        if (line.trim().isEmpty()) {
          continue;
        }
        context.setRecordNumber(record++);
        PipelineDocument doc = new PipelineDocument(context.getAbsoluteResourceName());
        doc.addField("body", line);
        emitter.emit(doc, context);
      }
    } catch (IOException e) {
      errorHandler.onError(e, context);
    } finally {
      context.setRecordNumber(null);
    }
  }
}
