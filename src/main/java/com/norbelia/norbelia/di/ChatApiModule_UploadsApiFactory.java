/*
 * Supplies an UploadsApi from an ApiClient provider, calling ChatApiModule.INSTANCE.uploadsApi on
 * each get().
 */
package com.norbelia.norbelia.di;

import com.norbelia.norbelia.data.api.apis.UploadsApi;
import com.norbelia.norbelia.data.api.infrastructure.ApiClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class ChatApiModule_UploadsApiFactory implements Factory<UploadsApi> {
  private final Provider<ApiClient> clientProvider;

  private ChatApiModule_UploadsApiFactory(Provider<ApiClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public UploadsApi get() {
    // The static uploadsApi below can be called directly with a client already in hand, skipping
    // the provider.
    return uploadsApi(clientProvider.get());
  }

  public static ChatApiModule_UploadsApiFactory create(Provider<ApiClient> clientProvider) {
    return new ChatApiModule_UploadsApiFactory(clientProvider);
  }

  public static UploadsApi uploadsApi(ApiClient client) {
    return Preconditions.checkNotNullFromProvides(ChatApiModule.INSTANCE.uploadsApi(client));
  }
}
