/*
 * Provides one PushRegistrar per app component, built with the application context, the
 * bearer-authenticated MeApi and its own IO scope. The scope's SupervisorJob stops one failed
 * child from cancelling the rest.
 */
package com.norbelia.norbelia.di

import android.content.Context
import com.norbelia.norbelia.data.api.apis.MeApi
import com.norbelia.norbelia.data.push.PushRegistrar
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@Module
@InstallIn(SingletonComponent::class)
object PushModule {

    @Provides
    @Singleton
    fun pushRegistrar(@ApplicationContext ctx: Context, me: MeApi): PushRegistrar =
        PushRegistrar(ctx, me, CoroutineScope(SupervisorJob() + Dispatchers.IO))
}
