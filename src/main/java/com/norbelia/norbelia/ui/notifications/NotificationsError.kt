package com.norbelia.norbelia.ui.notifications

/** Failure categories for the notifications feature. */
enum class NotificationsError {
    /**
     * Set when the repository throws IOException.
     */
    NETWORK,
    /**
     * Set on ApiFailure.
     */
    SERVER
}
