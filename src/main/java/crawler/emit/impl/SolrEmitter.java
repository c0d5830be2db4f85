/*
 * Sends crawled Content to Solr: emit turns each Content into a SolrInputDocument and adds the
 * batch, delete builds one OR'ed delete-by-query from id/field pairs, and shutdown commits and
 * closes. All three reach Solr through getSolrServer, which lazily keeps one load-balancing client
 * per calling thread. init must run first, since it reads the URL and commit settings and creates
 * the client map; a commitWithin of -1 makes both add and delete go without a commit window.
 */
package crawler.emit.impl;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.emit.Emitter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.LBHttpSolrClient;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrEmitter implements Emitter {
  private static final Logger LOG = LoggerFactory.getLogger(SolrEmitter.class);

  @Property(type = Property.Type.STRING, desc = "Solr URL")
  public static final String SOLR_URL_PROP = "solrURL";

  @Property(type = Property.Type.INTEGER, defaultValue = "300000", desc = "Commit within (ms)")
  public static final String SOLR_COMMIT_WITHIN_PROP = "commitWithin";

  @Property(type = Property.Type.BOOLEAN, defaultValue = "false", desc = "Call commit after each chunk?")
  public static final String SOLR_COMMIT_PROP = "commit";

  @Property(type = Property.Type.BOOLEAN, defaultValue = "true", desc = "Call commit when shutdown() is called?")
  public static final String SOLR_COMMIT_ON_SHUTDOWN_PROP = "commitOnShutdown";

  /**
   * Each id matches twice: exactly in the given field, or as a prefix followed by '#'. An entry
   * with id doc1 and field id becomes _query_:{!field f='id' v='doc1'} OR _query_:{!prefix f='id'
   * v='doc1#'}.
   */
  private static final String DELETE_BY_QUERY
          = "_query_:{!field f='%s' v='%s'} OR _query_:{!prefix f='%s' v='%s#'}";

  protected String solrURL;

  protected int solrCommitWithin;

  protected boolean solrCallCommit;

  protected boolean solrCallCommitOnShutdown;

  /**
   * Keyed by thread id, filled by getSolrServer and emptied of work by shutdown, which commits and
   * closes every client in it.
   */
  protected Map<Long, SolrClient> solrServers;

  @Override
  public void init(CrawlConfig.View config) {
    this.solrURL = config.getString(SOLR_URL_PROP);
    this.solrCommitWithin = config.getInteger(SOLR_COMMIT_WITHIN_PROP);
    this.solrCallCommit = config.getBoolean(SOLR_COMMIT_PROP);
    this.solrCallCommitOnShutdown = config.getBoolean(SOLR_COMMIT_ON_SHUTDOWN_PROP);

    this.solrServers = new ConcurrentHashMap<>();
  }

  @Override
  public void emit(List<Content> contentList) throws IOException, SolrServerException {
    SolrClient solrServer = getSolrServer();

    Collection<SolrInputDocument> solrDocs = new ArrayList<>();
    for (Content content : contentList) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Adding: {}", content.getFirstFieldValue("id"));
      }
      solrDocs.add(makeSolrInputDocument(content));
    }
    // The default of 300000 asks Solr to commit within five minutes. Only -1 sends the batch
    // without a window, and solrCallCommit can still force an immediate commit below.
    if (-1 != solrCommitWithin) {
      solrServer.add(solrDocs, solrCommitWithin);
    }
    else {
      solrServer.add(solrDocs);
    }
    if (solrCallCommit) {
      solrServer.commit();
    }
  }

  @Override
  public void delete(Map<String, String> deletes) throws IOException, SolrServerException {
    StringBuilder dbq = new StringBuilder();
    int size = deletes.size();
    int i = 0;
    for (Iterator<Map.Entry<String, String>> itr = deletes.entrySet().iterator();
            itr.hasNext(); ++i) {
      Map.Entry<String, String> entry = itr.next();
      String id = entry.getKey();
      String field = entry.getValue();
      // Values sit inside single-quoted local parameters, so each quote is prefixed with a
      // backslash after the usual query escaping.
      String escapedDelete = ClientUtils.escapeQueryChars(id).replaceAll("'","\\\\'");
      dbq.append(String.format(DELETE_BY_QUERY, field, escapedDelete, field, escapedDelete));
      // Joins entries without a trailing separator: with two entries, only the first gets " OR "
      // appended.
      if (i < (size - 1)) {
        dbq.append(" OR ");
      }
    }

    // Same commit policy as emit; each getSolrServer call here returns this thread's one client.
    if (-1 != solrCommitWithin) {
      getSolrServer().deleteByQuery(dbq.toString(), solrCommitWithin);
    }
    else {
      getSolrServer().deleteByQuery(dbq.toString());
    }

    if (solrCallCommit) {
      getSolrServer().commit();
    }
  }

  @Override
  public void shutdown() {
    // Cleared after the first client whether or not its commit succeeded, so at most one commit is
    // sent. Every client is still closed, and failures are only logged.
    boolean callCommit = solrCallCommitOnShutdown;
    for (SolrClient solrServer : solrServers.values()) {
      if (callCommit) {
        try {
          solrServer.commit();
        } catch (SolrServerException | IOException e) {
          LOG.warn("Solr commit() on shutdown failed", e);
        }
        callCommit = false; // only commit on first server
      }
      try {
        solrServer.close();
      } catch (IOException e) {
        LOG.error("Error while closing Solr server", e);
      }
    }
  }

  protected SolrClient getSolrServer() throws MalformedURLException {
    // A thread's first call builds its client from the configured URL; later calls from the same
    // thread reuse it.
    if (!solrServers.containsKey(Thread.currentThread().getId())) {
      solrServers.put(Thread.currentThread().getId(),
              new LBHttpSolrClient.Builder().withBaseSolrUrls(solrURL).build());
    }
    return solrServers.get(Thread.currentThread().getId());
  }

  protected SolrInputDocument makeSolrInputDocument(Content content) {
    SolrInputDocument sid = new SolrInputDocument();
    // Each Content field becomes one Solr field carrying all of its values.
    for (Content.Field<?> f : content.getFields()) {
      sid.addField(f.getName(), f.getValues());
    }
    return sid;
  }

  @Override
  public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
    // Only checks that a client can be built for the configured URL. It is closed at once, and a
    // close error is logged rather than thrown.
    SolrClient testSolrServer
            = new LBHttpSolrClient.Builder().withBaseSolrUrls(testConfig.getString(SOLR_URL_PROP)).build();
    try {
      testSolrServer.close();
    }
    catch (IOException e) {
      LOG.error("Error while closing Solr server", e);
    }
  }
}
