// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.component;

import com.ixsadex.connectors.ConnectorsConstants;

import java.io.File;
import java.util.List;

import javax.inject.Singleton;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteSystemProperties;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.logger.NullLogger;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;

/**
 * The service's Ignite node: one node per JVM, started on first use, bound to 127.0.0.1 with loopback
 * discovery, its work directory under the data folder, its own log silenced.
 */
@Singleton
public class IgniteComponent {

  private static Ignite node;

  /** @return this JVM's Ignite node, started on the first call */
  public Ignite get() {
    synchronized (IgniteComponent.class) {
      if (node == null) {
        System.setProperty(IgniteSystemProperties.IGNITE_UPDATE_NOTIFIER, "false");
        TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
        ipFinder.setAddresses(List.of("127.0.0.1:47500..47509"));
        TcpDiscoverySpi discovery = new TcpDiscoverySpi();
        discovery.setIpFinder(ipFinder);
        discovery.setLocalAddress("127.0.0.1");
        TcpCommunicationSpi communication = new TcpCommunicationSpi();
        communication.setLocalAddress("127.0.0.1");
        IgniteConfiguration cfg = new IgniteConfiguration()
            .setIgniteInstanceName("connectors")
            .setLocalHost("127.0.0.1")
            .setDiscoverySpi(discovery)
            .setCommunicationSpi(communication)
            .setPeerClassLoadingEnabled(false)
            .setMetricsLogFrequency(0)
            .setClientConnectorConfiguration(null)
            .setConnectorConfiguration(null)
            .setGridLogger(new NullLogger())
            .setWorkDirectory(new File(ConnectorsConstants.CONNECTORS_DATA_DIR, "ignite").getAbsolutePath());
        node = Ignition.start(cfg);
      }
      return node;
    }
  }
}
