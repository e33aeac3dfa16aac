package com.norbelia.norbelia.di

import android.content.Context
import com.norbelia.norbelia.data.api.apis.AuthApi
import com.norbelia.norbelia.data.api.apis.ExpensesApi
import com.norbelia.norbelia.data.api.apis.MeApi
import com.norbelia.norbelia.data.api.apis.NotificationsApi
import com.norbelia.norbelia.data.api.apis.PollsApi
import com.norbelia.norbelia.data.api.apis.TripsApi
import com.norbelia.norbelia.data.api.infrastructure.ApiClient
import com.norbelia.norbelia.data.auth.BearerInterceptor
import com.norbelia.norbelia.data.auth.GoogleAuthApi
import com.norbelia.norbelia.data.auth.TokenAuthenticator
import com.norbelia.norbelia.data.session.DataStoreSessionStore
import com.norbelia.norbelia.data.session.SessionStore
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton
import okhttp3.OkHttpClient

/**
 * All unqualified services below share the single bearer ApiClient and its OkHttpClient.
 */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    /** Single source of the API origin, shared with ChatImages so authenticated
     *  media uses the same host the ApiClient talks to. */
    internal val baseUrl = System.getProperty("norbelia.api", "https://api.tripapp.example/")

    /**
     * Singleton, so the interceptor, the authenticator and every repository read and write one
     * session.
     */
    @Provides @Singleton fun session(@ApplicationContext ctx: Context): SessionStore = DataStoreSessionStore(ctx)

    /** The API stack WITHOUT bearer handling, for unauthenticated calls, so none
     *  of them can trigger a token refresh. */
    @PlainApi @Provides @Singleton fun plainClient(): ApiClient =
        ApiClient(baseUrl, OkHttpClient.Builder().retryOnConnectionFailure(false))

    /**
     * TokenAuthenticator refreshes through this instance. Keeping it on the plain stack means a
     * 401 on the refresh call does not re-enter the authenticator.
     */
    @PlainApi @Provides @Singleton fun plainAuthApi(@PlainApi client: ApiClient): AuthApi =
        client.createService(AuthApi::class.java)

    /** Google token exchange, kept off the bearer stack. */
    @PlainApi @Provides @Singleton fun googleAuthApi(@PlainApi client: ApiClient): GoogleAuthApi =
        client.createService(GoogleAuthApi::class.java)

    /** Unauthenticated trip reads (used by JoinRepository). */
    @PlainApi @Provides @Singleton fun plainTripsApi(@PlainApi client: ApiClient): TripsApi =
        client.createService(TripsApi::class.java)

    /** Everything behind auth: bearer header plus [TokenAuthenticator]. The
     *  authenticator uses [plainAuthApi] so it can never fire its own refresh. */
    @Provides @Singleton fun client(session: SessionStore, @PlainApi plainAuth: AuthApi): ApiClient =
        ApiClient(
            baseUrl,
            OkHttpClient.Builder()
                .addInterceptor(BearerInterceptor(session))
                .authenticator(TokenAuthenticator(session, plainAuth)),
        )

    @Provides @Singleton fun authApi(client: ApiClient): AuthApi = client.createService(AuthApi::class.java)

    @Provides @Singleton fun meApi(client: ApiClient): MeApi = client.createService(MeApi::class.java)

    @Provides @Singleton fun tripsApi(client: ApiClient): TripsApi = client.createService(TripsApi::class.java)

    @Provides @Singleton fun expensesApi(client: ApiClient): ExpensesApi = client.createService(ExpensesApi::class.java)

    @Provides @Singleton fun pollsApi(client: ApiClient): PollsApi = client.createService(PollsApi::class.java)

    @Provides @Singleton fun notificationsApi(client: ApiClient): NotificationsApi =
        client.createService(NotificationsApi::class.java)
}
