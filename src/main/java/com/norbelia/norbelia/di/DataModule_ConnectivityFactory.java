/*
 * Creates a Connectivity object by passing the provider's Context to
 * DataModule.INSTANCE.connectivity; each get() repeats the call, and a null result throws a
 * NullPointerException.
 */
package com.norbelia.norbelia.di;

import android.content.Context;

import com.norbelia.norbelia.data.cache.Connectivity;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ConnectivityFactory implements Factory<Connectivity> {
  private final Provider<Context> contextProvider;

  private DataModule_ConnectivityFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Connectivity get() {
    // The factory keeps no result, so every get() calls the module method again.
    return connectivity(contextProvider.get());
  }

  public static DataModule_ConnectivityFactory create(Provider<Context> contextProvider) {
    return new DataModule_ConnectivityFactory(contextProvider);
  }

  public static Connectivity connectivity(Context context) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.connectivity(context));
  }
}
