// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.security;

/**
 * The user a request is made for.
 */
public class Subject {

  private final String principal;

  public Subject(String principal) {
    this.principal = principal;
  }

  public String getPrincipal() {
    return principal;
  }
}
