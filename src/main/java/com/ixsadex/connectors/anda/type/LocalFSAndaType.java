package com.ixsadex.connectors.anda.type;

import com.ixsadex.connectors.anda.config.AndaFsConfig;
import com.ixsadex.connectors.config.BaseConfig;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.LocalFS;

/**
 * The data-source type that crawls the local file system of the connectors service's host.
 */
public class LocalFSAndaType extends FSAndaType {

  public LocalFSAndaType() {
    super("Filesystem", "file", "Local Filesystem");
  }

  @Override
  public Class<? extends FS> getFSClass() {
    return LocalFS.class;
  }

  @Override
  protected Class<? extends BaseConfig> getConfigClass() {
    return AndaFsConfig.class;
  }
}
