package com.norbelia.norbelia.ui.expenses

/** How long an outgoing row takes to leave, in milliseconds. */
const val LEAVE_MS = 240L

/** How long an undo window stays open, in milliseconds. */
const val UNDO_MS = 10_000L
