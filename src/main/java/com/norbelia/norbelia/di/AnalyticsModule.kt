/*
 * Hilt bindings in the singleton component that create the events service from the unqualified
 * ApiClient and wrap it in ApiAnalytics. Every repository that takes Analytics shares that one
 * instance, so event calls go through the bearer-authenticated stack.
 */
package com.norbelia.norbelia.di

import com.norbelia.norbelia.data.analytics.Analytics
import com.norbelia.norbelia.data.analytics.ApiAnalytics
import com.norbelia.norbelia.data.api.apis.EventsApi
import com.norbelia.norbelia.data.api.infrastructure.ApiClient
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Product analytics: the [Analytics] port backed by [ApiAnalytics], which is
 *  given an app-scoped, IO-dispatched coroutine scope. */
@Module
@InstallIn(SingletonComponent::class)
object AnalyticsModule {
    @Provides @Singleton fun eventsApi(client: ApiClient): EventsApi =
        client.createService(EventsApi::class.java)

    @Provides @Singleton fun analytics(api: EventsApi): Analytics =
        ApiAnalytics(api, CoroutineScope(SupervisorJob() + Dispatchers.IO))
}
