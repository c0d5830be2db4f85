// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.util;

import javax.cache.Cache;

import org.apache.ignite.cache.CacheInterceptor;
import org.apache.ignite.lang.IgniteBiTuple;

/**
 * A cache interceptor under which the cache keeps nothing: every put is cancelled and every get finds
 * nothing.
 */
public class NoopIgniteInterceptor implements CacheInterceptor<Object, Object> {

  private static final long serialVersionUID = 1L;

  @Override
  public Object onGet(Object key, Object val) {
    return null;
  }

  /** Returning null cancels the put. */
  @Override
  public Object onBeforePut(Cache.Entry<Object, Object> entry, Object newVal) {
    return null;
  }

  @Override
  public void onAfterPut(Cache.Entry<Object, Object> entry) {
  }

  /** Lets the remove go ahead (there is nothing to remove). */
  @Override
  public IgniteBiTuple<Boolean, Object> onBeforeRemove(Cache.Entry<Object, Object> entry) {
    return new IgniteBiTuple<>(false, entry.getValue());
  }

  @Override
  public void onAfterRemove(Cache.Entry<Object, Object> entry) {
  }
}
