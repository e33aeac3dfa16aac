@file:JvmName("PollDraftKt")

package com.norbelia.norbelia.ui.polls

/** Fewest options a poll can have. */
const val MIN_POLL_OPTIONS = 2

/** Most options a poll can have. */
const val MAX_POLL_OPTIONS = 6
