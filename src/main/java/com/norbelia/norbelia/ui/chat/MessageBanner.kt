package com.norbelia.norbelia.ui.chat

/** The in-app banner for chat messages that arrive off the chat tab; [more] counts the ones after the first. */
data class MessageBanner(val senderName: String, val text: String, val more: Int = 0)
