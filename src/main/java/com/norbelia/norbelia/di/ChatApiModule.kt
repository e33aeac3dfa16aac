/*
 * Binds the chat and upload service interfaces as singletons, both built from the unqualified
 * ApiClient, so their calls carry the bearer header.
 */
package com.norbelia.norbelia.di

import com.norbelia.norbelia.data.api.apis.ChatApi
import com.norbelia.norbelia.data.api.apis.UploadsApi
import com.norbelia.norbelia.data.api.infrastructure.ApiClient
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object ChatApiModule {
    @Provides @Singleton fun chatApi(client: ApiClient): ChatApi = client.createService(ChatApi::class.java)
    /**
     * The same UploadsApi instance is injected into ProfileRepository and ChatRepository.
     */
    @Provides @Singleton fun uploadsApi(client: ApiClient): UploadsApi = client.createService(UploadsApi::class.java)
}
