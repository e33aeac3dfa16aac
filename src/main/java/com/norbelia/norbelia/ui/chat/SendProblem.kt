package com.norbelia.norbelia.ui.chat

/** Why a [PendingMessage] failed to send. */
enum class SendProblem { GENERIC, NETWORK, PHOTO }
