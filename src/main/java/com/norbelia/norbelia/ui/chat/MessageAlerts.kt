package com.norbelia.norbelia.ui.chat

import com.norbelia.norbelia.data.chat.ChatData
import com.norbelia.norbelia.data.chat.ChatRepository
import com.norbelia.norbelia.data.realtime.RealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Alerts for new chat messages from others while the chat tab is not shown: the chat tab's
 * unread dot, and while the app is in front also a banner and a sound. [somebody] names a
 * sender who is not known; [photo] stands for a message without text.
 */
class MessageAlerts(
    private val chat: ChatRepository,
    private val realtime: RealtimeClient,
    private val scope: CoroutineScope,
    private val onChat: () -> Boolean,
    private val inForeground: () -> Boolean,
    private val somebody: String,
    private val photo: String,
) {
    private val _banner = MutableStateFlow<MessageBanner?>(null)
    val banner: StateFlow<MessageBanner?> = _banner.asStateFlow()

    private val _unread = MutableStateFlow(false)
    val unread: StateFlow<Boolean> = _unread.asStateFlow()

    /** The open trip, who I am and its members; fetched again for another trip or a new sender. */
    private var data: ChatData? = null

    fun start() {
        scope.launch {
            realtime.events.collect { event ->
                if (event.type != "message.new" || onChat()) return@collect
                val sender = incomingFrom(event.data, null)?.senderId ?: return@collect
                val known = data?.takeIf { d ->
                    d.tripId.toString() == event.tripId && d.members.any { it.userId == sender }
                }
                if (known == null) data = runCatching { chat.load() }.getOrNull() ?: data
                val current = data ?: return@collect
                // Only the open trip's chat counts; my own messages raise nothing.
                if (current.tripId.toString() != event.tripId) return@collect
                val incoming = incomingFrom(event.data, current.currentUserId) ?: return@collect
                _unread.value = true
                if (!inForeground()) return@collect
                val name = senderName(current.members, incoming.senderId, somebody)
                _banner.value = nextBanner(_banner.value, name, bannerText(incoming.body, photo))
                playMessageSound()
            }
        }
    }

    /** The chat was opened: no banner, nothing unread. */
    fun seen() {
        _banner.value = null
        _unread.value = false
    }

    /** The banner was put away; the messages stay unread. */
    fun dismiss() {
        _banner.value = null
    }
}
