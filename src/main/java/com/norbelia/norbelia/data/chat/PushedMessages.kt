/*
 * A process-wide stream of pushed chat messages: offer decodes the JSON and emits without
 * suspending, and new collectors first receive the latest 16.
 */
package com.norbelia.norbelia.data.chat

import com.norbelia.norbelia.data.api.models.Message
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object PushedMessages {
    private val flow = MutableSharedFlow<Message>(
        replay = 16,
        extraBufferCapacity = 0,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val messages: SharedFlow<Message> = flow.asSharedFlow()

    fun offer(json: String?) {
        // Undecodable input is dropped silently, and DROP_OLDEST lets tryEmit always make room.
        decodeMessage(json)?.let { flow.tryEmit(it) }
    }
}
