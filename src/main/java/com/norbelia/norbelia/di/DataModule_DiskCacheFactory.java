/*
 * Creates a DiskCache from an Android Context via DataModule.INSTANCE.diskCache, fetching the
 * Context anew on every get().
 */
package com.norbelia.norbelia.di;

import android.content.Context;

import com.norbelia.norbelia.data.cache.DiskCache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_DiskCacheFactory implements Factory<DiskCache> {
  private final Provider<Context> contextProvider;

  private DataModule_DiskCacheFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DiskCache get() {
    return diskCache(contextProvider.get());
  }

  /**
   * Only way to build the factory, as the constructor is private.
   */
  public static DataModule_DiskCacheFactory create(Provider<Context> contextProvider) {
    return new DataModule_DiskCacheFactory(contextProvider);
  }

  public static DiskCache diskCache(Context context) {
    // checkNotNullFromProvides turns a null DiskCache into a NullPointerException, so no caller
    // receives null.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.diskCache(context));
  }
}
