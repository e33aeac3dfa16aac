/*
 * Runs as the coroutine body that toggleReaction launches. It removes the user's reaction when
 * mine is true and adds one otherwise, then applies the same change locally through
 * receiveReaction. The local change needs currentUserId, so without loaded data the server call
 * still runs but the screen does not change.
 */
package com.norbelia.norbelia.ui.chat

import com.norbelia.norbelia.data.auth.ApiFailure
import com.norbelia.norbelia.data.chat.ReactionChange
import kotlinx.coroutines.CoroutineScope
import java.io.IOException
import java.util.UUID

internal class ReactionToggle(
    private val mine: Boolean,
    private val viewModel: ChatViewModel,
    private val messageId: UUID,
    private val emoji: String,
    private val tripId: UUID,
) : suspend (CoroutineScope) -> Unit {
    // API and transport failures only flag the send as failed; the local change is skipped.
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (mine) viewModel.repository.removeReaction(messageId, emoji)
            else viewModel.repository.addReaction(messageId, emoji)
            val userId = viewModel._state.value.data?.currentUserId ?: return
            // added is the opposite of mine, matching the call just made.
            viewModel.receiveReaction(tripId, ReactionChange(messageId, emoji, userId, added = !mine))
        } catch (error: ApiFailure) {
            viewModel._state.value = viewModel._state.value.copy(sendFailed = true)
        } catch (error: IOException) {
            viewModel._state.value = viewModel._state.value.copy(sendFailed = true)
        }
    }
}
