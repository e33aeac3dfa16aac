/*
 * Builds an Analytics object by asking the EventsApi provider for a value and passing it to
 * AnalyticsModule's shared INSTANCE; every get() repeats both steps.
 */
package com.norbelia.norbelia.di;

import com.norbelia.norbelia.data.analytics.Analytics;
import com.norbelia.norbelia.data.api.apis.EventsApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AnalyticsModule_AnalyticsFactory implements Factory<Analytics> {
  private final Provider<EventsApi> apiProvider;

  private AnalyticsModule_AnalyticsFactory(Provider<EventsApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public Analytics get() {
    return analytics(apiProvider.get());
  }

  public static AnalyticsModule_AnalyticsFactory create(Provider<EventsApi> apiProvider) {
    return new AnalyticsModule_AnalyticsFactory(apiProvider);
  }

  public static Analytics analytics(EventsApi api) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // callers never receive a null Analytics.
    return Preconditions.checkNotNullFromProvides(AnalyticsModule.INSTANCE.analytics(api));
  }
}
