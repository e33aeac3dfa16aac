package com.norbelia.norbelia.ui.notifications

import com.norbelia.norbelia.data.api.models.Notification

/** State of the notifications screen. */
data class NotificationsUiState(
    val loading: Boolean = true,
    val items: List<Notification> = emptyList(),
    val error: NotificationsError? = null,
    val markingRead: Boolean = false
) {
    /** Number of unread notifications. */
    val unread: Int get() = items.count { it.readAt == null }
}
