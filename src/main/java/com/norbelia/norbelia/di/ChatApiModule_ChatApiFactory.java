/*
 * Supplies a ChatApi built by ChatApiModule.INSTANCE from an ApiClient; get() asks the client
 * provider afresh on each call, and create is the only way to build the factory because the
 * constructor is private.
 */
package com.norbelia.norbelia.di;

import com.norbelia.norbelia.data.api.apis.ChatApi;
import com.norbelia.norbelia.data.api.infrastructure.ApiClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class ChatApiModule_ChatApiFactory implements Factory<ChatApi> {
  private final Provider<ApiClient> clientProvider;

  private ChatApiModule_ChatApiFactory(Provider<ApiClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public ChatApi get() {
    return chatApi(clientProvider.get());
  }

  public static ChatApiModule_ChatApiFactory create(Provider<ApiClient> clientProvider) {
    return new ChatApiModule_ChatApiFactory(clientProvider);
  }

  public static ChatApi chatApi(ApiClient client) {
    // Rejects a null ChatApi with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(ChatApiModule.INSTANCE.chatApi(client));
  }
}
