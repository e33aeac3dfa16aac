package com.norbelia.norbelia.ui.polls

import com.norbelia.norbelia.data.polls.PollsData

import java.util.UUID

/** UI state of the polls screen. */
data class PollsUiState(
    val loading: Boolean = true,
    val data: PollsData? = null,
    val loadFailed: Boolean = false,
    /** An action on a poll failed. */
    val addFailed: Boolean = false,
    val creating: Boolean = false,
    /** A create attempt failed. */
    val createFailed: Boolean = false,
    /** A transient notice to show. */
    val notice: String? = null,
    val refreshing: Boolean = false,
    /** The poll whose add is in flight. */
    val addingPollId: UUID? = null
)
