/*
 * Hilt singleton bindings for the feature repositories, covering plan, packing, polls, services,
 * trip recap, history and the trip form, plus the PlanApi they share. Every API service comes from
 * the unqualified bearer ApiClient. Hilt builds TripRecapRepository before HistoryRepository,
 * because HistoryRepository takes it as a dependency.
 */
package com.norbelia.norbelia.di

import com.norbelia.norbelia.data.analytics.Analytics
import com.norbelia.norbelia.data.api.apis.ChatApi
import com.norbelia.norbelia.data.api.apis.ExpensesApi
import com.norbelia.norbelia.data.api.apis.MeApi
import com.norbelia.norbelia.data.api.apis.PlanApi
import com.norbelia.norbelia.data.api.apis.PollsApi
import com.norbelia.norbelia.data.api.apis.TripsApi
import com.norbelia.norbelia.data.api.infrastructure.ApiClient
import com.norbelia.norbelia.data.history.HistoryRepository
import com.norbelia.norbelia.data.history.TripRecapRepository
import com.norbelia.norbelia.data.packing.PackingRepository
import com.norbelia.norbelia.data.plan.PlanRepository
import com.norbelia.norbelia.data.polls.PollsRepository
import com.norbelia.norbelia.data.services.ServicesRepository
import com.norbelia.norbelia.data.trips.TripFormRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object ServicesModule {
    /**
     * PlanApi is bound here but is also consumed by HomeRepository in DataModule. Hilt resolves it
     * across modules within SingletonComponent.
     */
    @Provides @Singleton fun planApi(client: ApiClient): PlanApi = client.createService(PlanApi::class.java)

    @Provides @Singleton fun servicesRepository(
        me: MeApi, trips: TripsApi, plan: PlanApi, polls: PollsApi,
    ): ServicesRepository = ServicesRepository(me, trips, plan, polls)

    /**
     * PlanRepository and PackingRepository receive the identical set of dependencies. ChatApi
     * reaches them from ChatApiModule.
     */
    @Provides @Singleton fun planRepository(
        me: MeApi,
        trips: TripsApi,
        plan: PlanApi,
        chat: ChatApi,
        analytics: Analytics,
    ): PlanRepository = PlanRepository(me, trips, plan, chat, analytics)

    @Provides @Singleton fun packingRepository(
        me: MeApi,
        trips: TripsApi,
        plan: PlanApi,
        chat: ChatApi,
        analytics: Analytics,
    ): PackingRepository = PackingRepository(me, trips, plan, chat, analytics)

    @Provides @Singleton fun pollsRepository(
        me: MeApi,
        trips: TripsApi,
        polls: PollsApi,
        plan: PlanApi,
        analytics: Analytics,
    ): PollsRepository = PollsRepository(me, trips, polls, plan, analytics)

    @Provides @Singleton fun tripRecapRepository(
        trips: TripsApi,
        expenses: ExpensesApi,
        polls: PollsApi,
        plan: PlanApi,
    ): TripRecapRepository = TripRecapRepository(trips, expenses, polls, plan)

    /**
     * recaps is the singleton from tripRecapRepository, so history and recap features share one
     * instance and whatever it holds.
     */
    @Provides @Singleton fun historyRepository(
        me: MeApi,
        trips: TripsApi,
        recaps: TripRecapRepository,
    ): HistoryRepository = HistoryRepository(me, trips, recaps)

    /**
     * The parameter is named webBase, unlike webHost elsewhere, but it receives the same bare host
     * literal.
     */
    @Provides @Singleton fun tripFormRepository(
        trips: TripsApi,
        analytics: Analytics,
    ): TripFormRepository = TripFormRepository(trips, webBase = "tripapp.example", analytics = analytics)
}
