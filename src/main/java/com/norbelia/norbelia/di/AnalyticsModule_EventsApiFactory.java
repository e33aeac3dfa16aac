/*
 * Creates an EventsApi from an ApiClient: get() fetches the client from its provider and hands it
 * to AnalyticsModule.INSTANCE.eventsApi, whose result is returned.
 */
package com.norbelia.norbelia.di;

import com.norbelia.norbelia.data.api.apis.EventsApi;
import com.norbelia.norbelia.data.api.infrastructure.ApiClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AnalyticsModule_EventsApiFactory implements Factory<EventsApi> {
  private final Provider<ApiClient> clientProvider;

  private AnalyticsModule_EventsApiFactory(Provider<ApiClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public EventsApi get() {
    return eventsApi(clientProvider.get());
  }

  public static AnalyticsModule_EventsApiFactory create(Provider<ApiClient> clientProvider) {
    return new AnalyticsModule_EventsApiFactory(clientProvider);
  }

  public static EventsApi eventsApi(ApiClient client) {
    // A null result from the module turns into a NullPointerException here instead of reaching
    // whoever requested the EventsApi.
    return Preconditions.checkNotNullFromProvides(AnalyticsModule.INSTANCE.eventsApi(client));
  }
}
