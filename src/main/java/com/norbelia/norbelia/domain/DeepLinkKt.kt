/*
 * Maps a notification kind and trip id string to a DeepLink, sending null or unknown kinds to
 * HOME.
 */
@file:JvmName("DeepLinkKt")

package com.norbelia.norbelia.domain

import java.util.UUID

fun linkFor(
    kind: String?,
    tripId: String?,
): DeepLink {
    val target =
        when (kind) {
            "expense_added", "payment_recorded" -> LinkTarget.EXPENSES
            "message" -> LinkTarget.CHAT
            "poll_new", "poll_result" -> LinkTarget.POLLS
            else -> LinkTarget.HOME
        }
    // A null or malformed id gives a null tripId instead of throwing.
    val id = tripId?.let { runCatching { UUID.fromString(it) }.getOrNull() }
    return DeepLink(target, id)
}
