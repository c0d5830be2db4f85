// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.component;

import javax.inject.Singleton;

/**
 * The service's settings: the JVM's system properties.
 */
@Singleton
public class ConfigurationComponent {

  public boolean getBoolean(String name, boolean defaultValue) {
    String value = System.getProperty(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }
}
