/*
 * Renders a message's reaction UI: a wrapping row of chips for existing reactions, and a pill with
 * reply, optional edit and quick-reaction buttons. Both parts work out whether the current user
 * has reacted by checking for myUserId in a reaction's userIds. They pass that flag to onToggle
 * with the emoji, so the caller decides whether to add or remove. Nothing here holds state;
 * everything is recomposed from the Message passed in.
 */
package com.norbelia.norbelia.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Message
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import java.util.UUID

/** Reaction footer row. */
@Composable
fun ReactionRow(message: Message, myUserId: UUID, onToggle: (emoji: String, reacted: Boolean) -> Unit) {
    // Returning before any layout is emitted means a message without reactions takes up no space
    // under its bubble.
    if (message.reactions.isEmpty()) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The reacted flag is read during composition and captured in the click lambda. For
        // example, a reaction whose userIds holds myUserId and two others shows a highlighted
        // count of 3, and a click calls onToggle(emoji, true).
        message.reactions.forEach { r ->
            val reacted = r.userIds.contains(myUserId)
            ReactionChip(
                emoji = r.emoji,
                count = r.userIds.size,
                reacted = reacted,
                onClick = { onToggle(r.emoji, reacted) },
            )
        }
    }
}

/**
 * Highlighted chips get a tinted fill with no border; others get the surface fill plus a 1dp
 * border in the same circle shape. Clipping before clickable keeps the touch ripple inside the
 * shape.
 */
@Composable
private fun ReactionChip(emoji: String, count: Int, reacted: Boolean, onClick: () -> Unit) {
    val colors = HamsafarTheme.colors
    val shape = CircleShape
    Box(
        modifier = Modifier
            .height(28.dp)
            .clip(shape)
            .then(
                if (reacted) Modifier.background(colors.primaryTint)
                else Modifier.background(colors.surface).border(1.dp, colors.border, shape),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The count is passed through toPersianDigits before it is joined to the emoji with a
        // space.
        Text(
            text = "$emoji ${count.toString().toPersianDigits()}",
            style = HamsafarType.caption,
            color = if (reacted) colors.primary else colors.text,
        )
    }
}

/** Action pill for a message: reply, edit (own messages only) and quick reactions. */
@Composable
fun ActionRow(
    message: Message,
    myUserId: UUID,
    mine: Boolean,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onToggle: (emoji: String, reacted: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = HamsafarTheme.colors
    Row(
        modifier = modifier
            .clip(HamsafarShapes.pill)
            .background(colors.surface)
            .border(1.dp, colors.border, HamsafarShapes.pill)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Reply is always offered, whoever sent the message.
        Box(
            modifier = Modifier.height(36.dp).clip(HamsafarShapes.pill).clickable(onClick = onReply).padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center,
        ) { Text(stringResource(R.string.chat_reply), style = HamsafarType.caption, color = colors.primary, fontWeight = FontWeight.Medium) }

        // Edit depends only on the mine flag from the caller; this function never compares the
        // message's author with myUserId.
        if (mine) {
            Box(
                modifier = Modifier.height(36.dp).clip(HamsafarShapes.pill).clickable(onClick = onEdit).padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) { Text(stringResource(R.string.chat_edit), style = HamsafarType.caption, color = colors.primary, fontWeight = FontWeight.Medium) }
        }

        // Each quick emoji is looked up across all reactions. An emoji the message has no reaction
        // for gives false, so a tap calls onToggle(e, false).
        QUICK_REACTIONS.forEach { e ->
            val reacted = message.reactions.any { it.emoji == e && it.userIds.contains(myUserId) }
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape).clickable { onToggle(e, reacted) },
                contentAlignment = Alignment.Center,
            ) { Text(e, style = HamsafarType.amount) }
        }
    }
}
