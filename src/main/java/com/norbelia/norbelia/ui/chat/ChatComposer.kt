/*
 * Builds the chat input area from top to bottom: an edit or reply banner, a strip of attachment
 * thumbnails, a collapsible emoji panel, a row holding the attach button, the text field, the
 * emoji toggle and the send button, and finally any error lines. ChatComposer keeps a local
 * TextFieldValue so the caret and selection survive recomposition, while the caller owns the draft
 * text. Typing and emoji picks go back to the caller through onDraft. A draft that differs from
 * the field replaces it and puts the caret at the end. DraftRow decides whether sending is
 * allowed, and the error lines turn problem enums into string resources.
 */
package com.norbelia.norbelia.ui.chat

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.chat.ChatMedia
import com.norbelia.norbelia.data.chat.MediaProblem
import com.norbelia.norbelia.data.chat.PHOTO_MAX_COUNT
import com.norbelia.norbelia.data.chat.normalizeMessage
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

private val FIELD_SHAPE = RoundedCornerShape(27.dp)
private val FIELD_MIN_HEIGHT = 54.dp
private const val FIELD_MAX_LINES = 6
/**
 * Kept as a plain Int and turned into dp where it is used, so the same number can also size the
 * outer box of each thumbnail.
 */
private const val THUMB_SIZE = 68

/**
 * The message field and the send button. It grows with its content (~54dp
 * while empty) and scrolls after [FIELD_MAX_LINES]. Enter adds a newline rather
 * than sending; the plane button sends.
 *
 * The send button rests at 40% and brightens once there is something to send.
 * A media-only draft may be sent outside edit mode.
 */
@Composable
fun ChatComposer(
    draft: String,
    replyLabel: String?,
    editing: Boolean,
    media: List<ChatMedia>,
    sendFailed: Boolean,
    sendProblem: SendProblem,
    mediaProblem: MediaProblem?,
    onDraft: (String) -> Unit,
    onClearReply: () -> Unit,
    onCancelEdit: () -> Unit,
    onRemoveMedia: (Int) -> Unit,
    onAttach: () -> Unit,
    onSend: () -> Unit,
) {
    val colors = HamsafarTheme.colors
    // Held with remember only, so the panel's open state does not outlive the composable.
    var emojiOpen by remember { mutableStateOf(false) }
    // Selection lives here; the text itself is pushed back to the caller
    // through onDraft.
    var fieldValue by remember {
        // The caret starts after the last character, so a prefilled draft of length 4 gets
        // TextRange(4) and typing continues at its end.
        mutableStateOf(TextFieldValue(text = draft, selection = TextRange(draft.length)))
    }

    // When the draft changes from outside the composer, the field follows it
    // with the caret at the end; an edit from the user is already in step and
    // keeps the caret where it is.
    if (fieldValue.text != draft) {
        // The check compares only text, so a change that moves only the selection never resets the
        // caret. If the caller replaces or changes the text it receives, the field takes the
        // caller's version and the caret jumps to its end.
        fieldValue = TextFieldValue(text = draft, selection = TextRange(draft.length))
    }

    // This can be null when no software keyboard controller is available, which is why the call
    // below uses a safe call.
    val keyboard = LocalSoftwareKeyboardController.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .topBorder(colors.border)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Edit mode comes before a reply, so when both are set only the edit banner appears and
        // its close button cancels the edit.
        if (editing) {
            ReplyBanner(stringResource(R.string.chat_editing), stringResource(R.string.chat_cancel_edit), onCancelEdit)
        } else if (replyLabel != null) {
            ReplyBanner(replyLabel, stringResource(R.string.chat_cancel_reply), onClearReply)
        }

        if (media.isNotEmpty()) {
            MediaStrip(media, onRemoveMedia)
        }

        AnimatedVisibility(
            visible = emojiOpen,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            // The selection start and end are passed to insertAtCursor, and the returned position
            // becomes a collapsed caret. The field is updated locally before onDraft, so when the
            // new draft arrives its text already matches and the caret stays by the emoji instead
            // of jumping to the end.
            EmojiPanel(onPick = { emoji ->
                val (next, cursor) = insertAtCursor(
                    fieldValue.text,
                    fieldValue.selection.start,
                    fieldValue.selection.end,
                    emoji,
                )
                fieldValue = TextFieldValue(next, TextRange(cursor))
                onDraft(next)
            })
        }

        DraftRow(
            value = fieldValue,
            hasMedia = media.isNotEmpty(),
            editing = editing,
            onField = { updated ->
                fieldValue = updated
                if (updated.text != draft) onDraft(updated.text)
            },
            emojiOpen = emojiOpen,
            onToggleEmoji = {
                emojiOpen = !emojiOpen
                if (emojiOpen) keyboard?.hide()
            },
            onAttach = onAttach,
            onSend = onSend,
        )

        // The send error shows only while sendFailed is true, so sendProblem is ignored otherwise.
        // The media error shows whenever it is non-null, and both lines can appear together.
        if (sendFailed) {
            Text(text = stringResource(sendProblemText(sendProblem)), color = colors.danger)
        }
        if (mediaProblem != null) {
            Text(text = stringResource(mediaProblemText(mediaProblem)), color = colors.danger)
        }
    }
}

/** Reply/edit banner. */
@Composable
private fun ReplyBanner(label: String, clearLabel: String, onClear: () -> Unit) {
    val colors = HamsafarTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.bg, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label stops at two lines and takes the remaining width, so the 32dp close button
        // always stays visible at the row's end.
        Text(
            text = label,
            color = colors.muted,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        IconButton(onClick = onClear, modifier = Modifier.size(32.dp)) {
            Icon(
                painter = painterResource(R.drawable.ic_hs_close),
                contentDescription = clearLabel,
                tint = colors.icon,
            )
        }
    }
}

/** Horizontal preview strip with the `n/5` counter. */
@Composable
private fun MediaStrip(media: List<ChatMedia>, onRemove: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        LazyRow(
            modifier = Modifier.testTag("media_strip"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are keyed by uri, so each uri in the list must be unique, because LazyRow
            // rejects duplicate keys. The index passed to onRemove is the item's position in the
            // list used for this composition.
            itemsIndexed(media, key = { _, item -> item.uri }) { index, item ->
                MediaThumb(media = item, onRemove = { onRemove(index) })
            }
        }
        // Both numbers are shown in Persian digits, and the upper bound is PHOTO_MAX_COUNT.
        Text(
            text = stringResource(R.string.chat_media_count, media.size.toString().toPersianDigits(), PHOTO_MAX_COUNT.toString().toPersianDigits()),
            color = HamsafarTheme.colors.muted,
            style = HamsafarType.caption,
        )
    }
}

/** One composer thumbnail with its remove control. */
@Composable
internal fun MediaThumb(media: ChatMedia, onRemove: () -> Unit) {
    val colors = HamsafarTheme.colors
    val context = LocalContext.current
    // The producer restarts whenever the uri changes and starts from null, so the plain background
    // shows until a thumbnail loads. If localThumbnail returns null, the background stays as it
    // is.
    val bitmap by produceState<Bitmap?>(null, media.uri) {
        value = localThumbnail(context, media.uri, media.isVideo)
    }

    Box(modifier = Modifier.size(THUMB_SIZE.dp), contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .clip(RoundedCornerShape(10.dp))
                .background(colors.bg),
            contentAlignment = Alignment.Center,
        ) {
            bitmap?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = media.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The badge is drawn whether or not the bitmap has loaded yet, so a video is marked as
            // a video right away.
            if (media.isVideo) PlayBadge(Modifier.size(28.dp).scale(0.65f))
        }

        // The remove control sits over the thumbnail's top-end corner. Its spoken description puts
        // a fixed Persian word before the file name, and the icon inside has no description so the
        // label is not read twice.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(22.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.6f))
                .clickable(onClick = onRemove)
                .semantics { contentDescription = "حذف ${media.name}" },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_hs_close),
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(12.dp),
            )
        }
    }
}

/**
 * Lays out attach, field, emoji toggle and send in one row, where only the field stretches. Send
 * is enabled when the normalized text is not empty, or when media is attached outside edit mode.
 * For example, text that normalizes to empty with two photos gives true when editing is false and
 * false when editing is true.
 */
@Composable
private fun DraftRow(
    value: TextFieldValue,
    hasMedia: Boolean,
    editing: Boolean,
    onField: (TextFieldValue) -> Unit,
    emojiOpen: Boolean,
    onToggleEmoji: () -> Unit,
    onAttach: () -> Unit,
    onSend: () -> Unit,
) {
    val colors = HamsafarTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable(onClick = onAttach),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_hs_attach),
                contentDescription = stringResource(R.string.chat_attach),
                tint = colors.muted,
                modifier = Modifier.size(22.dp),
            )
        }

        MessageField(
            value = value,
            onField = onField,
            modifier = Modifier.weight(1f),
        )

        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleEmoji)
                .testTag("emoji_toggle"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_hs_emoji),
                contentDescription = stringResource(R.string.chat_emoji),
                tint = if (emojiOpen) colors.primary else colors.icon,
                modifier = Modifier.size(22.dp),
            )
        }

        SendButton(
            enabled = value.text.normalizeMessage().isNotEmpty() || (hasMedia && !editing),
            onSend = onSend,
        )
    }
}

/**
 * The field starts at one line with a minimum height of 54dp, grows up to six lines, and then
 * scrolls inside itself. Enter never submits, so sending happens only through SendButton.
 */
@Composable
private fun MessageField(
    value: TextFieldValue,
    onField: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = HamsafarTheme.colors
    BasicTextField(
        value = value,
        onValueChange = onField,
        textStyle = HamsafarType.base.copy(color = colors.text),
        cursorBrush = SolidColor(colors.primary),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            // Enter inserts a newline; it never sends.
            imeAction = ImeAction.Default,
        ),
        singleLine = false,
        minLines = 1,
        maxLines = FIELD_MAX_LINES,
        modifier = modifier
            .heightIn(min = FIELD_MIN_HEIGHT)
            .background(colors.surface, FIELD_SHAPE)
            .border(1.5.dp, colors.border, FIELD_SHAPE)
            .padding(horizontal = 18.dp, vertical = 14.dp)
            .testTag("message_field"),
        decorationBox = { inner ->
            Box(modifier = Modifier.heightIn(min = 26.dp), contentAlignment = Alignment.CenterStart) {
                // The hint is drawn before inner, so the caret and any text draw on top of it. It
                // disappears as soon as the value holds any character, even whitespace.
                if (value.text.isEmpty()) {
                    Text(
                        text = stringResource(R.string.chat_hint),
                        color = colors.muted,
                        style = HamsafarType.base,
                    )
                }
                // The inner field is always composed, even under the hint, so focus and input keep
                // working while the draft is empty.
                inner()
            }
        },
    )
}

/**
 * The send button — `alpha` 0.4 at rest, full once there is something to send.
 */
@Composable
private fun SendButton(enabled: Boolean, onSend: () -> Unit) {
    val colors = HamsafarTheme.colors
    // The alpha comes before clip and background in the chain, so the whole circle and its icon
    // fade together. Disabling clickable removes both the click and its ripple while there is
    // nothing to send.
    Box(
        modifier = Modifier
            .size(46.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(colors.primary)
            .clickable(enabled = enabled, onClick = onSend),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_hs_send_plane),
            contentDescription = stringResource(R.string.chat_send),
            tint = colors.onPrimary,
            modifier = Modifier.size(20.dp),
        )
    }
}

/** A 1dp rule along the top edge. */
private fun Modifier.topBorder(color: Color): Modifier = drawBehind {
    // Draws one full-width strip, 1dp converted to pixels, from the top-left corner behind the
    // content. Because the Column applies this modifier before its padding, the rule spans the
    // full width and sits above the padded area.
    drawRect(color, size = Size(size.width, 1.dp.toPx()))
}

/**
 * This when is an expression over every MediaProblem value, so adding a new constant stops
 * compiling until it is given a string here.
 */
private fun mediaProblemText(problem: MediaProblem): Int = when (problem) {
    MediaProblem.TYPE -> R.string.chat_photo_type
    MediaProblem.SIZE -> R.string.chat_photo_size
    MediaProblem.LIMIT -> R.string.chat_photo_limit
}

/**
 * Like mediaProblemText, every SendProblem must be mapped. GENERIC uses the plain send-failed
 * message, while NETWORK and PHOTO get specific ones.
 */
private fun sendProblemText(problem: SendProblem): Int = when (problem) {
    SendProblem.NETWORK -> R.string.chat_send_failed_network
    SendProblem.PHOTO -> R.string.chat_send_failed_photo
    SendProblem.GENERIC -> R.string.chat_send_failed
}
