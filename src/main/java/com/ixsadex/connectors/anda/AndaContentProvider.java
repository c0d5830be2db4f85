package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;

/**
 * Retrieves content from a specific content source on behalf of a user
 */
public interface AndaContentProvider {

  String getTypeName();
  Object getContent(DataSource ds, String url, Subject user, Long maxSize) throws Exception;

}
