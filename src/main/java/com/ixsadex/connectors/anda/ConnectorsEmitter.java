package com.ixsadex.connectors.anda;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.job.ConnectorJob;

import crawler.common.ComponentFactory;
import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.emit.Emitter;
import crawler.transform.Transformer;
import crawler.transform.impl.EpochToSolrDateTransformer;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * Emits crawled content to a job object that collects the content for pipeline.
 * This emitter is initialized with the connector job taken from the crawl config.
 */
public class ConnectorsEmitter implements Emitter {

  @Property(type = Property.Type.OBJECT, defaultValue = "__EMPTY__", desc = "ConnectorJob")
  public static final String CONNECTOR_JOB = "connector_job";

  // marks a delete as bulk; entries with this marker have it stripped from the ID
  public static final String BULK_DELETE = ";;_LW_BULK_DELETE";

  // deletes the exact id as well as any id prefixed with "<id>#"
  private static final String DELETE_BY_QUERY = "_query_:{!field f='%1$s' v='%2$s'} OR _query_:{!prefix f='%1$s' v='%2$s#'}";

  // special delete by query that keeps the wildcard token (*) and does not escape query chars
  private static final String WILDCARD_DELETE_BY_QUERY = "%s:%s";

  ConnectorJob connectorJob;
  Transformer dateTransformer;

  @Override
  public void init(CrawlConfig.View<Emitter> view) throws ComponentInitException {
    connectorJob = (ConnectorJob)view.get(CONNECTOR_JOB);
    dateTransformer = ComponentFactory.initSubComponent(EpochToSolrDateTransformer.class.getName(), Transformer.class,
      Collections.singletonMap("fieldNames", new String[]{"lastModified", "fetchedDate"}));
  }

  @Override
  public void shutdown() {}

  @Override
  public void validateConfig(CrawlConfig.View view) throws CrawlConfigException {}

  @Override
  public void emit(List<Content> docs) throws Exception {

    for (Content c : docs) {
      // Dates are converted only when both fields are Long, so the transformer always sees both.
      if (c.isFieldOfType("lastModified", Long.class) && c.isFieldOfType("fetchedDate", Long.class))
        dateTransformer.transform(c);
      PipelineDocument doc = convert(c);
      if (doc != null)
        connectorJob.process(doc);
    }
  }

  @Override
  public void delete(Map<String, String> deletes) throws Exception {
    StringBuilder dbq = new StringBuilder();
    int i = 0;
    PeekingIterator<Map.Entry<String, String>> itr = Iterators.peekingIterator(deletes.entrySet().iterator());
    while (itr.hasNext()) {
      Map.Entry<String,String> entry = itr.next();

      // Checked before the marker is stripped from the id below.
      boolean isBulkDelete = entry.getKey().contains(BULK_DELETE);

      String id = removeBulkDeleteConstant(fixEmbeddedContentSeparator(entry.getKey()));

      String field = entry.getValue();

      // Only bulk ids containing * skip escaping, so the * stays a wildcard; a non-bulk id with *
      // is matched literally.
      if (isBulkDelete && StringUtils.contains(id, "*"))
        dbq.append(String.format(WILDCARD_DELETE_BY_QUERY, field, id));
      else {
        // The id goes inside v='...', so single quotes get a backslash after query escaping to
        // keep the local-params value closed.
        String escapedID = ClientUtils.escapeQueryChars(id).replaceAll("'","\\\\'");
        dbq.append(String.format(DELETE_BY_QUERY, field, escapedID));
      }

      // up to ten ids, all bulk or all not, are combined into one delete by query
      if (i<9 && itr.hasNext() && itr.peek().getKey().contains(BULK_DELETE) == isBulkDelete) {
        dbq.append(" OR ");
        ++i;
        continue;
      } else {
        // The bulk flag of the last entry applies to the whole batch, which holds only entries
        // sharing that flag.
        PipelineDocument delete = PipelineDocument.newDeleteByQuery(dbq.toString(), isBulkDelete);
        connectorJob.process(delete);
        i=0;
        dbq = new StringBuilder();
      }
    }
  }

  /** replaces the internal embedded content separator in the ID with '#' */
  private static final String fixEmbeddedContentSeparator(String id) {
    return id.replace(EmbeddedContent.SEP_CHAR, '#');
  }

  /** remove bulk delete constant from delete id. **/
  private static final String removeBulkDeleteConstant(String id) {
    return id.replace(BULK_DELETE, "");
  }

  /**
   * Covert from Anda to Connectors PipelineDoc representation
   * @param c Anda Content representation
   * @return PipelineDocument
   */
  private static final PipelineDocument convert(Content c) {
    PipelineDocument doc = new PipelineDocument();
    doc.setId(fixEmbeddedContentSeparator(c.getFirstString("id")));

    Map<String, Set<String>> allFieldHints = c.getAllFieldHints();

    for (Content.Field<?> f : c.getFields()) {
      if (f.getName().equals("id"))
        continue;

      Collection<?> v = f.getValues();
      for (Object o : v) {
        // Each value of a multi-valued field is added separately.
        doc.addField(f.getName(), o, new String[]{"creator", "lucid.anda"});
      }

      Set<String> fieldHints = allFieldHints.get(f.getName());
      if (fieldHints != null && !fieldHints.isEmpty())
        doc.setHints(f.getName(), fieldHints);
    }

    // Raw bytes are passed on only when no parser has handled the content.
    if (!c.hasParser())
      doc.setContent(c.getRawContent());

    return doc;
  }
}
