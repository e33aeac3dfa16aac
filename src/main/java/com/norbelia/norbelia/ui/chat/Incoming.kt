package com.norbelia.norbelia.ui.chat

import java.util.UUID

/** An incoming chat message: the sender's id and the message body. */
data class Incoming(val senderId: UUID, val body: String)
