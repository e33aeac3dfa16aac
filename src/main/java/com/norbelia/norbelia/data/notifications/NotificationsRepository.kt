package com.norbelia.norbelia.data.notifications

import com.norbelia.norbelia.data.api.apis.NotificationsApi
import com.norbelia.norbelia.data.api.models.Notification
import com.norbelia.norbelia.data.auth.failureOf
import retrofit2.Response

/**
 * Thin repository over [NotificationsApi].
 */
class NotificationsRepository(private val api: NotificationsApi) {

    /**
     * The most-recent notifications, at most [limit] of them.
     */
    suspend fun list(limit: Int = LIST_LIMIT): List<Notification> =
        api.listNotifications(limit).orThrow()

    /** Marks every notification read server-side; only success matters to the client. */
    suspend fun markAllRead() {
        // The result is discarded, but a failure or an empty body still throws.
        api.markNotificationsRead().orThrow()
    }

    /** Returns the body of a successful response, or throws the mapped API failure. */
    private fun <T> Response<T>.orThrow(): T {
        // Any non-2xx status throws before the body is read.
        if (!isSuccessful) throw failureOf(this)
        // A successful response without a body throws IllegalStateException instead of returning
        // null.
        return checkNotNull(body())
    }

    private companion object {
        /** Default notification page size. */
        const val LIST_LIMIT = 50
    }
}
