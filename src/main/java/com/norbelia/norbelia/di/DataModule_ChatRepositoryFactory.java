/*
 * Builds a ChatRepository from seven inputs: MeApi, TripsApi, ChatApi, UploadsApi, Analytics,
 * SessionStore and an Android Context. get() takes one value from each provider and passes them to
 * DataModule.INSTANCE.chatRepository. create wires up the providers, and the static chatRepository
 * lets a caller that already holds the values skip them.
 */
package com.norbelia.norbelia.di;

import android.content.Context;

import com.norbelia.norbelia.data.analytics.Analytics;
import com.norbelia.norbelia.data.api.apis.ChatApi;
import com.norbelia.norbelia.data.api.apis.MeApi;
import com.norbelia.norbelia.data.api.apis.TripsApi;
import com.norbelia.norbelia.data.api.apis.UploadsApi;
import com.norbelia.norbelia.data.chat.ChatRepository;
import com.norbelia.norbelia.data.session.SessionStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ChatRepositoryFactory implements Factory<ChatRepository> {
  private final Provider<MeApi> meProvider;

  private final Provider<TripsApi> tripsProvider;

  private final Provider<ChatApi> chatProvider;

  private final Provider<UploadsApi> uploadsProvider;

  private final Provider<Analytics> analyticsProvider;

  private final Provider<SessionStore> sessionProvider;

  /**
   * The Context arrives through a provider like the other inputs; which Context that is depends on
   * what the caller binds.
   */
  private final Provider<Context> contextProvider;

  private DataModule_ChatRepositoryFactory(Provider<MeApi> meProvider,
      Provider<TripsApi> tripsProvider, Provider<ChatApi> chatProvider,
      Provider<UploadsApi> uploadsProvider, Provider<Analytics> analyticsProvider,
      Provider<SessionStore> sessionProvider, Provider<Context> contextProvider) {
    this.meProvider = meProvider;
    this.tripsProvider = tripsProvider;
    this.chatProvider = chatProvider;
    this.uploadsProvider = uploadsProvider;
    this.analyticsProvider = analyticsProvider;
    this.sessionProvider = sessionProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ChatRepository get() {
    // All seven providers are asked on every get(), in parameter order from meProvider to
    // contextProvider; if one throws, the later ones are not asked and no repository is built.
    return chatRepository(meProvider.get(), tripsProvider.get(), chatProvider.get(), uploadsProvider.get(), analyticsProvider.get(), sessionProvider.get(), contextProvider.get());
  }

  /**
   * Parameter types are all distinct, so providers passed in the wrong order are rejected at
   * compile time.
   */
  public static DataModule_ChatRepositoryFactory create(Provider<MeApi> meProvider,
      Provider<TripsApi> tripsProvider, Provider<ChatApi> chatProvider,
      Provider<UploadsApi> uploadsProvider, Provider<Analytics> analyticsProvider,
      Provider<SessionStore> sessionProvider, Provider<Context> contextProvider) {
    return new DataModule_ChatRepositoryFactory(meProvider, tripsProvider, chatProvider, uploadsProvider, analyticsProvider, sessionProvider, contextProvider);
  }

  public static ChatRepository chatRepository(MeApi me, TripsApi trips, ChatApi chat,
      UploadsApi uploads, Analytics analytics, SessionStore session, Context context) {
    // A null ChatRepository from the module raises a NullPointerException.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.chatRepository(me, trips, chat, uploads, analytics, session, context));
  }
}
