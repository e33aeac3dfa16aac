package com.norbelia.norbelia.ui.chat

/** Send state of a [PendingMessage]. */
enum class PendingState { SENDING, FAILED }
