/*
 * Forwards each collected message to ChatViewModel.receive under its own trip id, always treating
 * it as new.
 */
package com.norbelia.norbelia.ui.chat

import com.norbelia.norbelia.data.api.models.Message
import kotlinx.coroutines.flow.FlowCollector

internal class MessageReceiver(
    private val viewModel: ChatViewModel,
) : FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        viewModel.receive(value.tripId, value, isNew = true)
    }
}
