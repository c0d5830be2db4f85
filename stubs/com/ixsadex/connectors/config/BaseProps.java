// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.config;

/**
 * Base of the classes that declare, with schema annotations, the properties of a data source.
 */
public class BaseProps {
}
