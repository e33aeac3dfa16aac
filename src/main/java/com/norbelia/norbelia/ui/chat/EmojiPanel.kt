/*
 * Shows a fixed list of emojis as a tappable grid inside a themed card, and provides a pure helper
 * that splices text into a string at a selection. EmojiPanel splits CHAT_EMOJIS into rows of
 * EMOJIS_PER_ROW and reports each tap through onPick. insertAtCursor shares no state with the
 * panel: it takes text and selection bounds and returns the new text and caret position.
 */
package com.norbelia.norbelia.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme

/** Emojis offered in the chat emoji grid. */
internal val CHAT_EMOJIS = listOf(
    "😀",
    "😂",
    "🤣",
    "😊",
    "😍",
    "😘",
    "😎",
    "🤔",
    "😅",
    "😭",
    "😡",
    "🥳",
    "😴",
    "🤯",
    "🥺",
    "😋",
    "👍",
    "👎",
    "👏",
    "🙌",
    "🙏",
    "💪",
    "🤝",
    "👋",
    "❤️",
    "💔",
    "🔥",
    "🎉",
    "✨",
    "💯",
    "😉",
    "🙂",
    "✈️",
    "🚗",
    "🚌",
    "⛺",
    "🏖️",
    "🏔️",
    "🌅",
    "🗺️",
    "🎒",
    "🧳",
    "📍",
    "🍕",
    "🍔",
    "☕",
    "🍉",
    "💰",
)

/**
 * The panel keeps no state of its own; each tap only passes the emoji string to onPick.
 */
@Composable
fun EmojiPanel(
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = HamsafarTheme.colors
    // The label is resolved here because stringResource is composable and cannot be called inside
    // the non-composable semantics lambda below.
    val gridLabel = stringResource(R.string.chat_emoji_panel)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.card)
            .background(colors.surface)
            .border(1.dp, colors.border, HamsafarShapes.card)
            .padding(8.dp)
            .semantics { contentDescription = gridLabel }
            .testTag("emoji_panel"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The 48 emojis split into 6 full rows of 8; a shorter last chunk would have wider cells,
        // since weight shares the whole row width.
        CHAT_EMOJIS.chunked(EMOJIS_PER_ROW).forEach { chunk ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // weight(1f) plus aspectRatio(1f) makes each cell a square whose side is an equal
                // share of the row width.
                chunk.forEach { e ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(HamsafarShapes.control)
                            .clickable { onPick(e) }
                            .semantics { contentDescription = e }
                            .testTag("emoji_$e"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(e, fontSize = 22.sp)
                    }
                }
            }
        }
    }
}

/** Insert [insert] at the selection and return the new text + the caret position after it. */
internal fun insertAtCursor(
    text: String,
    selectionStart: Int,
    selectionEnd: Int,
    insert: String,
): Pair<String, Int> {
    // A reversed selection collapses to an insertion point: with text "abcd" and selection 3..1,
    // start is 3 and end is clamped up to 3, so nothing is replaced.
    val start = selectionStart.coerceIn(0, text.length)
    val end = selectionEnd.coerceIn(start, text.length)
    // Example: "hello" with selection 1..3 and insert "X" gives "h" + "X" + "lo" = "hXlo", with
    // the caret at 2.
    val newText = text.substring(0, start) + insert + text.substring(end)
    return newText to (start + insert.length)
}

private const val EMOJIS_PER_ROW = 8
