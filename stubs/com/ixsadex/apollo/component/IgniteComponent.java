// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.component;

import java.util.List;

import javax.inject.Singleton;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;

/**
 * The service's Ignite node: the node started in this JVM, if any.
 */
@Singleton
public class IgniteComponent {

  /** @return the first Ignite node running in this JVM, or null when none has been started */
  public Ignite get() {
    List<Ignite> nodes = Ignition.allGrids();
    return nodes.isEmpty() ? null : nodes.get(0);
  }
}
