/*
 * Produces an AuthRepository by collecting an AuthApi, a SessionStore, an Analytics and a
 * GoogleAuthApi from their providers and passing them to DataModule.INSTANCE.authRepository. Each
 * get() pulls all four again in that order, so a provider that throws stops the build before the
 * module method runs.
 */
package com.norbelia.norbelia.di;

import com.norbelia.norbelia.data.analytics.Analytics;
import com.norbelia.norbelia.data.api.apis.AuthApi;
import com.norbelia.norbelia.data.auth.AuthRepository;
import com.norbelia.norbelia.data.auth.GoogleAuthApi;
import com.norbelia.norbelia.data.session.SessionStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_AuthRepositoryFactory implements Factory<AuthRepository> {
  private final Provider<AuthApi> apiProvider;

  private final Provider<SessionStore> sessionProvider;

  private final Provider<Analytics> analyticsProvider;

  private final Provider<GoogleAuthApi> googleProvider;

  private DataModule_AuthRepositoryFactory(Provider<AuthApi> apiProvider,
      Provider<SessionStore> sessionProvider, Provider<Analytics> analyticsProvider,
      Provider<GoogleAuthApi> googleProvider) {
    this.apiProvider = apiProvider;
    this.sessionProvider = sessionProvider;
    this.analyticsProvider = analyticsProvider;
    this.googleProvider = googleProvider;
  }

  @Override
  public AuthRepository get() {
    // Arguments are evaluated left to right, so apiProvider is asked first and googleProvider
    // last.
    return authRepository(apiProvider.get(), sessionProvider.get(), analyticsProvider.get(), googleProvider.get());
  }

  public static DataModule_AuthRepositoryFactory create(Provider<AuthApi> apiProvider,
      Provider<SessionStore> sessionProvider, Provider<Analytics> analyticsProvider,
      Provider<GoogleAuthApi> googleProvider) {
    return new DataModule_AuthRepositoryFactory(apiProvider, sessionProvider, analyticsProvider, googleProvider);
  }

  public static AuthRepository authRepository(AuthApi api, SessionStore session,
      Analytics analytics, GoogleAuthApi google) {
    // Null from the module surfaces here as a NullPointerException, so an AuthRepository obtained
    // through this factory is never null.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.authRepository(api, session, analytics, google));
  }
}
