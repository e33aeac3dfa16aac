/*
 * Assembles AppState from a SessionStore, a DiskCache and an AppDatabase by handing them to
 * DataModule.INSTANCE.appState. The session and disk cache are fetched at once on each get(). The
 * database is passed as a Lazy, so its provider runs only when AppState first asks for it.
 */
package com.norbelia.norbelia.di;

import com.norbelia.norbelia.AppState;
import com.norbelia.norbelia.data.cache.AppDatabase;
import com.norbelia.norbelia.data.cache.DiskCache;
import com.norbelia.norbelia.data.session.SessionStore;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_AppStateFactory implements Factory<AppState> {
  private final Provider<SessionStore> sessionProvider;

  private final Provider<DiskCache> diskProvider;

  private final Provider<AppDatabase> databaseProvider;

  private DataModule_AppStateFactory(Provider<SessionStore> sessionProvider,
      Provider<DiskCache> diskProvider, Provider<AppDatabase> databaseProvider) {
    this.sessionProvider = sessionProvider;
    this.diskProvider = diskProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AppState get() {
    // DoubleCheck.lazy wraps the provider so that the first Lazy.get() calls it once and later
    // calls return that same cached AppDatabase.
    return appState(sessionProvider.get(), diskProvider.get(), DoubleCheck.lazy(databaseProvider));
  }

  public static DataModule_AppStateFactory create(Provider<SessionStore> sessionProvider,
      Provider<DiskCache> diskProvider, Provider<AppDatabase> databaseProvider) {
    return new DataModule_AppStateFactory(sessionProvider, diskProvider, databaseProvider);
  }

  public static AppState appState(SessionStore session, DiskCache disk,
      Lazy<AppDatabase> database) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.appState(session, disk, database));
  }
}
