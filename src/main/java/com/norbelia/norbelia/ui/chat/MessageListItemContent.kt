/*
 * Turns the chat item at one index into either a MessageBubble for a sent message or a
 * PendingBubble for an outgoing one. The row itself is read from items, but its neighbours for
 * sender grouping are read from sourceItems at the same index, so grouping follows sourceItems'
 * order. Each callback is wrapped so the bubble reports its own message, or the pending localId,
 * back to the owner. Both kinds build their reply preview through replyOf with byId.
 */
package com.norbelia.norbelia.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.norbelia.norbelia.data.api.models.Message
import java.util.UUID

// Renders one chat row: a sent message bubble (Sent) or a pending
// outgoing bubble (Going).
internal class MessageListItemContent(
    private val items: List<ChatItem>,
    private val sourceItems: List<ChatItem>,
    private val currentUserId: UUID,
    private val nameOf: (UUID) -> String,
    private val senderLook: (UUID) -> SenderLook,
    private val media: MediaActions,
    private val onReply: (Message) -> Unit,
    private val onEdit: (Message) -> Unit,
    private val onToggleReaction: (UUID, String, Boolean) -> Unit,
    private val onRetryPending: (String) -> Unit,
    private val onDiscardPending: (String) -> Unit,
    private val byId: Map<UUID, Message>,
    private val videoWord: String,
    private val imageWord: String,
) {
    /**
     * An operator invoke, so an instance can be called directly with the item scope and index as
     * row content.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (val item = items[index]) {
            is ChatItem.Sent -> {
                // Neighbouring messages are looked up in sourceItems to decide
                // whether this bubble starts or ends a run of the same sender.
                val m = item.message
                // getOrNull gives null at index 0 and at the last index. A neighbour that is a
                // Going row also gives null, so a pending bubble counts as having no Sent
                // neighbour.
                val prev = (sourceItems.getOrNull(index - 1) as? ChatItem.Sent)?.message
                val next = (sourceItems.getOrNull(index + 1) as? ChatItem.Sent)?.message
                val mine = m.senderId == currentUserId
                val name = nameOf(m.senderId)
                val look = senderLook(m.senderId)
                // The name shows where sameRun with the previous message fails, and the avatar
                // shows where sameRun with the next one fails, so one bubble can get both.
                val first = !sameRun(prev, m)
                val last = !sameRun(m, next)
                val reply = replyOf(byId, videoWord, imageWord, nameOf, m.replyToId)
                // In onToggleReaction, the lambda's own mine parameter shadows the sender check
                // above, so the boolean passed on comes from the bubble. animateItem is a
                // LazyItemScope member, which is why it sits inside with(scope).
                MessageBubble(
                    message = m,
                    mine = mine,
                    senderName = name,
                    sender = look,
                    showName = first,
                    showAvatar = last,
                    reply = reply,
                    myUserId = currentUserId,
                    media = media,
                    onReply = { onReply(m) },
                    onEdit = { onEdit(m) },
                    onToggleReaction = { emoji, mine -> onToggleReaction(m.id, emoji, mine) },
                    modifier = with(scope) { Modifier.animateItem() },
                )
            }

            is ChatItem.Going -> {
                val pending = item.pending
                val reply = replyOf(byId, videoWord, imageWord, nameOf, pending.replyToId)
                // Retry and discard pick out the pending entry by its localId string.
                PendingBubble(
                    pending = pending,
                    reply = reply,
                    media = media,
                    onRetry = { onRetryPending(pending.localId) },
                    onDiscard = { onDiscardPending(pending.localId) },
                    modifier = with(scope) { Modifier.animateItem() },
                )
            }
        }
    }
}
