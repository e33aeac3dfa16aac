/*
 * Hilt singleton bindings for the data layer: the tab disk cache, connectivity, AppState with its
 * sign-out cleanup, the Room database, and each repository. The repositories are wired to API
 * services provided by the other modules and to the shared Analytics. Most services come from the
 * bearer-authenticated ApiClient. AuthRepository also gets the @PlainApi Google token exchange,
 * and JoinRepository gets both the plain and the bearer TripsApi. The database reaches AppState
 * through dagger.Lazy, so building AppState does not open Room.
 */
package com.norbelia.norbelia.di

import android.content.Context
import androidx.room.Room
import com.norbelia.norbelia.AppState
import com.norbelia.norbelia.data.analytics.Analytics
import com.norbelia.norbelia.data.api.apis.AuthApi
import com.norbelia.norbelia.data.api.apis.ChatApi
import com.norbelia.norbelia.data.api.apis.ExpensesApi
import com.norbelia.norbelia.data.api.apis.MeApi
import com.norbelia.norbelia.data.api.apis.NotificationsApi
import com.norbelia.norbelia.data.api.apis.PlanApi
import com.norbelia.norbelia.data.api.apis.PollsApi
import com.norbelia.norbelia.data.api.apis.TripsApi
import com.norbelia.norbelia.data.api.apis.UploadsApi
import com.norbelia.norbelia.data.auth.AuthRepository
import com.norbelia.norbelia.data.auth.BearerInterceptor
import com.norbelia.norbelia.data.auth.GoogleAuthApi
import com.norbelia.norbelia.data.cache.AppDatabase
import com.norbelia.norbelia.data.cache.Connectivity
import com.norbelia.norbelia.data.cache.DiskCache
import com.norbelia.norbelia.data.cache.HomeSnapshotDao
import com.norbelia.norbelia.data.chat.ChatImages
import com.norbelia.norbelia.data.chat.ChatRepository
import com.norbelia.norbelia.data.expenses.ExpensesRepository
import com.norbelia.norbelia.data.home.HomeRepository
import com.norbelia.norbelia.data.home.PrefsCelebratedTrips
import com.norbelia.norbelia.data.join.JoinRepository
import com.norbelia.norbelia.data.notifications.NotificationsRepository
import com.norbelia.norbelia.data.profile.ProfileRepository
import com.norbelia.norbelia.data.realtime.RealtimeClient
import com.norbelia.norbelia.data.session.SessionStore
import dagger.Lazy
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
object DataModule {
    /** WebSocket endpoint for the realtime client. */
    private val WS_URL = System.getProperty("norbelia.ws", "wss://api.tripapp.example/v1/ws")

    /**
     * The cache lives in an app-private "tab-cache" folder under filesDir. The same singleton is
     * the one AppState clears on sign-out.
     */
    @Provides @Singleton fun diskCache(@ApplicationContext ctx: Context): DiskCache =
        DiskCache(File(ctx.filesDir, "tab-cache"))

    @Provides @Singleton fun connectivity(@ApplicationContext ctx: Context): Connectivity =
        Connectivity(ctx)

    /**
     * Cleanup clears the disk cache synchronously on the caller's thread, then starts the table
     * wipe and returns before it finishes. Room rejects clearAllTables on the main thread, which
     * is why it runs on a separate thread. database.get() yields the singleton AppDatabase,
     * creating it at that point if nothing else has.
     */
    @Provides @Singleton fun appState(session: SessionStore, disk: DiskCache, database: Lazy<AppDatabase>): AppState =
        AppState(
            session = session,
            onSignedOutCleanup = {
                disk.clear()
                // Clear the database tables off the calling thread; failures are ignored.
                Thread { runCatching { database.get().clearAllTables() } }.start()
            },
        )

    /** The on-device Room database. */
    @Provides @Singleton fun database(@ApplicationContext ctx: Context): AppDatabase =
        Room.databaseBuilder(ctx, AppDatabase::class.java, "hamsafar.db").build()

    /**
     * This binding is unscoped, so each injection calls homeSnapshots() again on the single
     * database instance.
     */
    @Provides fun homeSnapshotDao(db: AppDatabase): HomeSnapshotDao = db.homeSnapshots()

    @Provides @Singleton fun authRepository(
        api: AuthApi,
        session: SessionStore,
        analytics: Analytics,
        @PlainApi google: GoogleAuthApi,
    ): AuthRepository =
        AuthRepository(api, session, analytics, google)

    /**
     * All four collaborators are bearer-authenticated; uploads is the same UploadsApi that
     * ChatRepository uses.
     */
    @Provides @Singleton fun profileRepository(
        me: MeApi,
        auth: AuthApi,
        session: SessionStore,
        uploads: UploadsApi,
    ): ProfileRepository = ProfileRepository(me, auth, session, uploads)

    @Provides @Singleton fun notificationsRepository(api: NotificationsApi): NotificationsRepository =
        NotificationsRepository(api)

    /**
     * The webHost literal is bare, without a scheme. The same string appears in joinRepository and
     * in ServicesModule's TripFormRepository, so changing the host means editing each one.
     * PrefsCelebratedTrips is built once, since this provider is singleton-scoped.
     */
    @Provides @Singleton fun homeRepository(
        me: MeApi,
        trips: TripsApi,
        expenses: ExpensesApi,
        polls: PollsApi,
        plan: PlanApi,
        cache: HomeSnapshotDao,
        @ApplicationContext ctx: Context,
    ): HomeRepository = HomeRepository(me, trips, expenses, polls, plan, webHost = "tripapp.example",
        cache = cache, celebrated = PrefsCelebratedTrips(ctx))

    /**
     * The unqualified trips parameter goes through the bearer interceptor and TokenAuthenticator,
     * while plainTrips has neither.
     */
    @Provides @Singleton fun joinRepository(
        /** Peek reads without token refresh ([PlainApi]). */
        @PlainApi plainTrips: TripsApi,
        trips: TripsApi,
        session: SessionStore,
    ): JoinRepository = JoinRepository(plainTrips, trips, session, webHost = "tripapp.example")

    @Provides @Singleton fun expensesRepository(
        me: MeApi,
        trips: TripsApi,
        expenses: ExpensesApi,
        analytics: Analytics,
    ): ExpensesRepository = ExpensesRepository(me, trips, expenses, analytics)

    /**
     * This OkHttpClient is separate from the API client. It adds BearerInterceptor but sets no
     * authenticator, so a 401 on an image download is returned as is rather than triggering a
     * token refresh. Images are resolved against NetworkModule.baseUrl and stored under the app's
     * cacheDir.
     */
    @Provides @Singleton fun chatRepository(
        me: MeApi,
        trips: TripsApi,
        chat: ChatApi,
        uploads: UploadsApi,
        analytics: Analytics,
        session: SessionStore,
        @ApplicationContext ctx: Context,
    ): ChatRepository = ChatRepository(
        me, trips, chat, uploads,
        // Image downloads carry the same bearer interceptor as the API client.
        images = ChatImages(
            client = OkHttpClient.Builder().addInterceptor(BearerInterceptor(session)).build(),
            baseUrl = NetworkModule.baseUrl,
            cacheDir = ctx.cacheDir,
        ),
        analytics = analytics,
    )

    /** The token provider reads the session's access token each time it is asked. */
    @Provides @Singleton fun realtimeClient(session: SessionStore): RealtimeClient =
        RealtimeClient(
            http = OkHttpClient(),
            url = WS_URL,
            accessToken = { session.accessToken() },
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        )
}
