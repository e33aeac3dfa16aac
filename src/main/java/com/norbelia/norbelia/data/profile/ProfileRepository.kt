/*
 * Wraps the profile, auth and upload APIs so that each call returns the decoded body or throws.
 * Every API call goes through orThrow. uploadAvatar runs three steps in a fixed order: it reserves
 * an upload, streams the bytes to that upload's put URL, and then sets the avatar to the upload's
 * id. signOut reads the stored refresh token before it clears the session.
 */
package com.norbelia.norbelia.data.profile

import com.norbelia.norbelia.data.api.apis.AuthApi
import com.norbelia.norbelia.data.api.apis.MeApi
import com.norbelia.norbelia.data.api.apis.UploadsApi
import com.norbelia.norbelia.data.api.models.AvatarRequest
import com.norbelia.norbelia.data.api.models.Me
import com.norbelia.norbelia.data.api.models.RefreshRequest
import com.norbelia.norbelia.data.api.models.Settings
import com.norbelia.norbelia.data.api.models.SettingsPatch
import com.norbelia.norbelia.data.api.models.UploadCreate
import com.norbelia.norbelia.data.api.models.UsernameRequest
import com.norbelia.norbelia.data.auth.failureOf
import com.norbelia.norbelia.data.chat.ChatMedia
import com.norbelia.norbelia.data.chat.putUploadStream
import com.norbelia.norbelia.data.session.SessionStore

import java.io.ByteArrayInputStream

import retrofit2.Response

class ProfileRepository(
    private val me: MeApi,
    private val auth: AuthApi,
    private val session: SessionStore,
    private val uploads: UploadsApi,
    private val putStream: suspend (String, ChatMedia, (Long) -> Unit) -> Unit = ::putUploadStream,
) {

    suspend fun loadMe(): Me = me.getMe().orThrow()

    suspend fun setUsername(username: String): Me = me.setUsername(UsernameRequest(username)).orThrow()

    /** Creates an upload slot, streams the bytes to it, then sets the uploaded file as the avatar. */
    suspend fun uploadAvatar(mime: UploadCreate.Mime, bytes: ByteArray, onProgress: (Float) -> Unit = {}): Me {
        val size = bytes.size.toLong()
        val created = uploads.createUpload(UploadCreate(mime, size)).orThrow()
        // The factory wraps the same array again on each call, so the bytes can be read more than
        // once.
        val chatMedia = ChatMedia("", "avatar", mime, size) { ByteArrayInputStream(bytes) }
        // With a size of 200 and 50 bytes written, progress is 0.25. Coercing the size to at least
        // 1 avoids dividing by zero for an empty array, and progress is capped at 1.
        putStream(created.putUrl, chatMedia) { written -> onProgress((written.toFloat() / size.coerceAtLeast(1)).coerceAtMost(1f)) }
        return me.setAvatar(AvatarRequest(created.id)).orThrow()
    }

    suspend fun removeAvatar(): Me = me.removeAvatar().orThrow()

    suspend fun updateSettings(patch: SettingsPatch): Settings = me.updateSettings(patch).orThrow()

    /** Revoke the refresh token (best-effort) then clear the local session. */
    suspend fun signOut() {
        // runCatching ignores a logout failure, and the logout response is never checked, so the
        // local session is cleared regardless.
        session.refreshToken()?.let { runCatching { auth.logout(RefreshRequest(it)) } }
        session.clear()
    }

    private fun <T> Response<T>.orThrow(): T {
        // A non-success status throws the failure built by failureOf.
        if (!isSuccessful) throw failureOf(this)
        // A success response with no body throws IllegalStateException.
        return checkNotNull(body())
    }
}
