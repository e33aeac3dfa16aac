/*
 * Retrofit declaration of the caller's profile, avatar, username, device and settings routes, all
 * under v1/me and none taking an id. Every profile change, including avatar removal, replies with
 * a full Me. A caller can therefore replace its copy from the response without calling getMe
 * again. Settings changes reply with Settings instead.
 */
package com.norbelia.norbelia.data.api.apis

import com.norbelia.norbelia.data.api.models.AvatarRequest
import com.norbelia.norbelia.data.api.models.Device
import com.norbelia.norbelia.data.api.models.DeviceRequest
import com.norbelia.norbelia.data.api.models.Me
import com.norbelia.norbelia.data.api.models.Settings
import com.norbelia.norbelia.data.api.models.SettingsPatch
import com.norbelia.norbelia.data.api.models.UpdateMeRequest
import com.norbelia.norbelia.data.api.models.UsernameRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT

interface MeApi {

    @GET("v1/me")
    suspend fun getMe(): Response<Me>

    /**
     * Removing the avatar is a DELETE with no body on the same path that setAvatar PUTs to.
     */
    @DELETE("v1/me/avatar")
    suspend fun removeAvatar(): Response<Me>

    @PUT("v1/me/avatar")
    suspend fun setAvatar(
        @Body avatarRequest: AvatarRequest
    ): Response<Me>

    @PUT("v1/me/username")
    suspend fun setUsername(
        @Body usernameRequest: UsernameRequest
    ): Response<Me>

    /**
     * Registering a device replies with the stored Device, not with Me.
     */
    @POST("v1/me/devices")
    suspend fun registerDevice(
        @Body deviceRequest: DeviceRequest
    ): Response<Device>

    @PATCH("v1/me")
    suspend fun updateMe(
        @Body updateMeRequest: UpdateMeRequest
    ): Response<Me>

    @PATCH("v1/me/settings")
    suspend fun updateSettings(
        @Body settingsPatch: SettingsPatch
    ): Response<Settings>

}
