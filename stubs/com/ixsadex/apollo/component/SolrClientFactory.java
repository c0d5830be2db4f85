// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.component;

import com.ixsadex.connectors.ConnectorsConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.SolrXmlConfig;

/**
 * Gives a Solr client for a collection of the service's Solr: an embedded Solr (one per JVM, started on first
 * use) whose home is the folder {@code solr} of the data folder, one core per collection; a collection is made
 * by {@link CollectionManager#createCollection}. One client per collection.
 */
@Singleton
public class SolrClientFactory {

  static final String CONFIGSET = "/solr/configsets/crawldb/conf/";

  private static CoreContainer cores;

  private final Map<String, SolrClient> clients = new ConcurrentHashMap<>();

  public SolrClient getSolrServer(String collection) {
    return clients.computeIfAbsent(collection, c -> new EmbeddedSolrServer(cores(), c));
  }

  static synchronized CoreContainer cores() {
    if (cores == null) {
      Path home = Paths.get(ConnectorsConstants.CONNECTORS_DATA_DIR, "solr").toAbsolutePath();
      try {
        Files.createDirectories(home);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      cores = new CoreContainer(SolrXmlConfig.fromString(home, "<solr/>"));
      cores.load();
      Runtime.getRuntime().addShutdownHook(new Thread(cores::shutdown));
    }
    return cores;
  }

  /** Makes a core of the configset in stubs/solr (a resource), if there is none of that name. */
  static synchronized void createCore(String name) throws IOException {
    CoreContainer c = cores();
    if (c.getCoreDescriptor(name) != null) {
      return;
    }
    Path conf = Files.createDirectories(Paths.get(c.getSolrHome(), name, "conf"));
    for (String f : new String[] {"solrconfig.xml", "managed-schema.xml"}) {
      try (InputStream in = SolrClientFactory.class.getResourceAsStream(CONFIGSET + f)) {
        Files.copy(in, conf.resolve(f), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    c.create(name, conf.getParent(), Map.of(), false);
  }
}
