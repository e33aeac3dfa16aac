/*
 * Renders the trip chat screen in Compose from a ChatUiState and reports every user action upward
 * through callbacks instead of changing state itself. ChatScreen lays out a header, a bordered
 * panel padded above the keyboard or bottom bar, and the composer when a trip exists. ChatBody
 * picks one of the loading, error, no-trip, empty or list states. MessageList appends pending
 * local sends after the sent messages and drives scrolling and upward paging with effects keyed on
 * the newest item, the keyboard and the typing row. Helpers resolve member names, avatar looks and
 * reply previews from the members in ChatData, and sameRun groups neighbouring messages.
 */
package com.norbelia.norbelia.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.memberLabel
import com.norbelia.norbelia.data.api.models.Attachment
import com.norbelia.norbelia.data.api.models.Message
import com.norbelia.norbelia.data.chat.ChatData
import com.norbelia.norbelia.data.chat.chronological
import com.norbelia.norbelia.data.chat.mergeMessages
import com.norbelia.norbelia.ui.common.Mascot
import com.norbelia.norbelia.ui.common.NoTripContent
import com.norbelia.norbelia.ui.common.ScreenHeader
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import java.time.Duration
import java.util.UUID

/** Chat screen: shows the trip thread and reports user actions through callbacks. */
@Composable
fun ChatScreen(
    state: ChatUiState,
    onRetry: () -> Unit,
    onBell: () -> Unit = {},
    onDraft: (String) -> Unit = {},
    onSend: () -> Unit = {},
    onSuggest: (String) -> Unit = {},
    onReply: (Message) -> Unit = {},
    onClearReply: () -> Unit = {},
    onEdit: (Message) -> Unit = {},
    onCancelEdit: () -> Unit = {},
    onToggleReaction: (UUID, String, Boolean) -> Unit = { _, _, _ -> },
    onLoadOlder: () -> Unit = {},
    onAttach: () -> Unit = {},
    onRemoveMedia: (Int) -> Unit = {},
    onRetryPending: (String) -> Unit = {},
    onDiscardPending: (String) -> Unit = {},
    media: MediaActions = MediaActions({}, {}),
    onGoHome: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Theme colours are read once here and passed by reference to the modifiers below.
    val c = HamsafarTheme.colors
    val data = state.data

    // Lift the panel above the keyboard: when the IME is shown, drop the bottom-nav clearance.
    val ime = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
    val nav = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Worked example: with a 300dp keyboard the bottom padding is 308dp. With the keyboard closed
    // and a 24dp navigation bar it is 86 + 24 + 8 = 118dp.
    val bottom = if (ime > 0.dp) ime + KEYBOARD_GAP else 86.dp + nav + BAR_GAP

    Column(modifier = modifier.fillMaxSize().background(c.bg)) {
        ScreenHeader(
            title = stringResource(R.string.chat_title),
            onBell = onBell,
            trailing = { ChatStatus(state.refreshing) },
        )
        // weight(1f) gives the panel all height left under the header. clip comes before border
        // and background so both follow the card shape.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = bottom)
                .clip(HamsafarShapes.card)
                .border(1.dp, c.border, HamsafarShapes.card)
                .background(c.surface2),
        ) {
            // The body takes the panel's spare height, so the composer keeps its natural height at
            // the bottom.
            ChatBody(
                state, onRetry, onSuggest, onReply, onEdit, onToggleReaction, onLoadOlder,
                onRetryPending, onDiscardPending, media, onGoHome,
                modifier = Modifier.weight(1f),
            )
            // The composer is hidden while data is still null and when the user has no trip, so
            // drafts can only be written against a trip id.
            if (data?.tripId != null) {
                ChatComposer(
                    draft = state.draft,
                    replyLabel = replyLabel(state, data),
                    editing = state.editing != null,
                    media = state.media,
                    sendFailed = state.sendFailed,
                    sendProblem = state.sendProblem,
                    mediaProblem = state.mediaProblem,
                    onDraft = onDraft,
                    onClearReply = onClearReply,
                    onCancelEdit = onCancelEdit,
                    onRemoveMedia = onRemoveMedia,
                    onAttach = onAttach,
                    onSend = onSend,
                )
            }
        }
    }
}

@Composable
private fun ChatBody(
    state: ChatUiState,
    onRetry: () -> Unit,
    onSuggest: (String) -> Unit,
    onReply: (Message) -> Unit,
    onEdit: (Message) -> Unit,
    onToggleReaction: (UUID, String, Boolean) -> Unit,
    onLoadOlder: () -> Unit,
    onRetryPending: (String) -> Unit,
    onDiscardPending: (String) -> Unit,
    media: MediaActions,
    onGoHome: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The fallback string is resolved once here and shared by the name and avatar lookups below.
    val data = state.data
    val memberFallback = stringResource(R.string.chat_member_unknown)
    Box(modifier = modifier.fillMaxWidth()) {
        // Branch order matters: loading wins over error, and error wins over any data, so a failed
        // refresh hides messages that were already loaded.
        when {
            state.loading -> ChatSkeleton()
            // An error replaces the whole body, even when older data is still around.
            state.error -> ChatError(onRetry, modifier = Modifier.align(Alignment.Center))
            // Not loading, no error and no data yet: the body stays blank.
            data == null -> {}
            // No active trip: the whole body is the friendly state.
            data.tripId == null -> NoTripContent(
                message = stringResource(R.string.chat_no_trip),
                onGoHome = onGoHome,
                modifier = Modifier.fillMaxSize(),
            )
            // Empty means no first-page messages, no older pages and no pending sends. Any pending
            // send alone is enough to show the list.
            mergeMessages(data.messages, state.older).isEmpty() && state.pending.isEmpty() ->
                EmptyChat(onSuggest, modifier = Modifier.align(Alignment.Center))
            else -> {
                // Oldest-first order is required because sameRun compares list neighbours and the
                // scroll effects treat the last item as the newest.
                val messages = chronological(mergeMessages(data.messages, state.older))
                MessageList(
                    messages = messages,
                    pending = state.pending,
                    me = data.currentUserId,
                    nameOf = { id -> memberName(data, id, memberFallback) },
                    hasMore = state.hasMore,
                    loadingOlder = state.loadingOlder,
                    typing = state.typingUserIds.map { id -> memberName(data, id, memberFallback) },
                    onLoadOlder = onLoadOlder,
                    onReply = onReply,
                    onEdit = onEdit,
                    onToggleReaction = onToggleReaction,
                    onRetryPending = onRetryPending,
                    onDiscardPending = onDiscardPending,
                    media = media,
                    senderLook = { id -> senderLook(data, id, memberFallback) },
                )
            }
        }
    }
}

@Composable
private fun replyLabel(state: ChatUiState, data: ChatData): String? {
    // Returns null when no reply target is set.
    val target = state.replyTo ?: return null
    // A media-only message has an empty body, so the label falls back to the image or video word.
    val label = target.body.ifEmpty { mediaWord(target) }
    return stringResource(
        R.string.chat_replying,
        memberName(data, target.senderId, stringResource(R.string.chat_member_unknown)),
        label,
    )
}

/**
 * Any video attachment picks the video word. Otherwise the image word is used, even when there are
 * no attachments.
 */
@Composable
private fun mediaWord(message: Message) =
    stringResource(
        if (message.attachments.any { it.kind == Attachment.Kind.video })
            R.string.chat_video_word else R.string.chat_image_word,
    )

// ---- Same-sender run grouping ----

/** Two messages from one sender within RUN_GAP_MINUTES of each other belong to one run. */
internal fun sameRun(a: Message?, b: Message?): Boolean =
    a != null && b != null && a.senderId == b.senderId &&
        Duration.between(a.createdAt, b.createdAt).toMinutes().let { kotlin.math.abs(it) } < RUN_GAP_MINUTES

// ---- Message list ----

private fun senderLook(data: ChatData, id: UUID, memberFallback: String): SenderLook {
    // indexOfFirst returns -1 for a non-member. getOrNull then yields null, and colorIndex is
    // coerced to 0, so unknown senders share the first member's colour slot.
    val index = data.members.indexOfFirst { it.userId == id }
    val member = data.members.getOrNull(index)
    return SenderLook(
        uploadId = member?.avatarUploadId,
        initial = (member?.memberLabel() ?: memberFallback).take(1).ifEmpty { "،" },
        colorIndex = index.coerceAtLeast(0),
    )
}

/**
 * The first member with a matching userId wins. Ids outside the member list get the caller's
 * fallback.
 */
private fun memberName(data: ChatData, id: UUID, fallback: String): String =
    data.members.firstOrNull { it.userId == id }?.memberLabel() ?: fallback

@Composable
private fun MessageList(
    messages: List<Message>,
    pending: List<PendingMessage>,
    me: UUID,
    nameOf: (UUID) -> String,
    hasMore: Boolean,
    loadingOlder: Boolean,
    typing: List<String>,
    onLoadOlder: () -> Unit,
    onReply: (Message) -> Unit,
    onEdit: (Message) -> Unit,
    onToggleReaction: (UUID, String, Boolean) -> Unit,
    onRetryPending: (String) -> Unit,
    onDiscardPending: (String) -> Unit,
    media: MediaActions,
    senderLook: (UUID) -> SenderLook,
) {
    // Sent messages first, then the local sends that are still pending.
    val items: List<ChatItem> = messages.map(ChatItem::Sent) + pending.map(ChatItem::Going)
    // One list state is remembered across recompositions. The effects below read its layout info
    // to decide whether to scroll.
    val listState = rememberLazyListState()
    val loadingOlderLabel = stringResource(R.string.chat_loading_older)
    val imageWord = stringResource(R.string.chat_image_word)
    val videoWord = stringResource(R.string.chat_video_word)
    // seenKey stays null until the first run of the follow effect, which marks the first display
    // of the list.
    var seenKey by remember { mutableStateOf<String?>(null) }
    // The follow effect is keyed on the newest item's key, so it reruns when a message is added at
    // the end but not when older pages are prepended.
    val lastKey = items.lastOrNull()?.key
    // Auto-follow only when you're already at the bottom (or sending) -- not yank you while reading.
    LaunchedEffect(lastKey) {
        val last = items.lastOrNull() ?: return@LaunchedEffect
        val initial = seenKey == null
        // Example: with 20 laid-out rows, a last visible index of 17 or more counts as near the
        // bottom. With nothing laid out yet the user is treated as being at the bottom.
        val nearBottom = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.let {
            it.index >= listState.layoutInfo.totalItemsCount - 1 - NEAR_BOTTOM_ITEMS
        } ?: true
        // Your own messages always pull the list down, whether they are still pending or already
        // sent.
        val mine = last is ChatItem.Going ||
            (last is ChatItem.Sent && last.message.senderId == me)
        seenKey = lastKey
        // totalItemsCount also counts the spinner and typing rows, so the larger of the two counts
        // is used as the scroll target.
        val bottom = listState.layoutInfo.totalItemsCount.coerceAtLeast(items.lastIndex)
        when {
            // The first display jumps without animation. Later arrivals animate only when the user
            // is near the bottom or sent the message. Otherwise the scroll position is left alone.
            initial -> listState.scrollToItem(items.lastIndex)
            nearBottom || mine -> listState.animateScrollToItem(bottom)
            else -> {}
        }
    }

    // Opening the keyboard shrinks the viewport from the bottom, so anchor to the newest message.
    val imeOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Keyed on the open/closed flag, so it runs once per keyboard opening and not for every inset
    // change while the keyboard animates.
    LaunchedEffect(imeOpen) { if (imeOpen && items.isNotEmpty()) listState.scrollToItem(items.lastIndex) }

    // The typing row comes in below the newest message, so near the bottom it is followed in too.
    val typingShown = typing.isNotEmpty()
    LaunchedEffect(typingShown) {
        // Skipped when nothing is laid out, since nearness to the bottom can't be judged yet.
        val last = listState.layoutInfo.visibleItemsInfo.lastOrNull() ?: return@LaunchedEffect
        if (typingShown && last.index >= listState.layoutInfo.totalItemsCount - 1 - NEAR_BOTTOM_ITEMS) {
            // The typing row's index is items.size, plus one when the spinner row sits at index 0.
            // Example: 10 items with the spinner give index 11.
            listState.animateScrollToItem(items.size + if (loadingOlder) 1 else 0)
        }
    }

    // Upward paging: near the top of the list, fetch the next-older page.
    val nearTop by remember(hasMore, loadingOlder) {
        // The remember keys rebuild the derived state when paging flags change. It is true only
        // while more pages exist, none is loading, the first visible index is at most 3 and the
        // list can still scroll up.
        derivedStateOf { hasMore && !loadingOlder && listState.firstVisibleItemIndex <= LOAD_OLDER_AT && listState.canScrollBackward }
    }
    // The effect is keyed on the boolean, so onLoadOlder fires once per false-to-true change and
    // not on every scroll frame.
    LaunchedEffect(nearTop) { if (nearTop) onLoadOlder() }

    // Only sent messages in the loaded pages are indexed. A reply to an unloaded or pending
    // message gets no quote preview.
    val byId = messages.associateBy { it.id }

    // This local overload binds the words and name lookup resolved above, so item lambdas pass
    // only the id.
    fun replyOf(id: UUID?): ReplyInfo? = replyOf(byId, videoWord, imageWord, nameOf, id)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // While an older page loads, the spinner is row 0 and every message row shifts down by
        // one.
        if (loadingOlder) {
            item(key = "older-spinner") {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        color = HamsafarTheme.colors.primary,
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(22.dp).semantics { contentDescription = loadingOlderLabel },
                    )
                }
            }
        }
        // Stable item keys keep each row's state tied to its message when older pages are inserted
        // above it. The previous neighbour only counts if it is a sent message, so a pending row
        // breaks a run.
        itemsIndexed(items, key = { _, it -> it.key }) { i, item ->
            val prev = (items.getOrNull(i - 1) as? ChatItem.Sent)?.message
            when (item) {
                is ChatItem.Sent -> {
                    val m = item.message
                    // The name shows on the first bubble of a run and the avatar on the last, so a
                    // lone message shows both.
                    val next = (items.getOrNull(i + 1) as? ChatItem.Sent)?.message
                    MessageBubble(
                        message = m,
                        mine = m.senderId == me,
                        senderName = nameOf(m.senderId),
                        sender = senderLook(m.senderId),
                        showName = !sameRun(prev, m),
                        showAvatar = !sameRun(m, next),
                        reply = replyOf(m.replyToId),
                        myUserId = me,
                        media = media,
                        onReply = { onReply(m) },
                        onEdit = { onEdit(m) },
                        onToggleReaction = { emoji, mine -> onToggleReaction(m.id, emoji, mine) },
                    )
                }
                is ChatItem.Going -> PendingBubble(
                    pending = item.pending,
                    reply = replyOf(item.pending.replyToId),
                    media = media,
                    onRetry = { onRetryPending(item.pending.localId) },
                    onDiscard = { onDiscardPending(item.pending.localId) },
                )
            }
        }
        // The typing row is always the last row, after pending sends.
        if (typing.isNotEmpty()) {
            item(key = "typing") {
                Text(
                    stringResource(R.string.chat_typing, typing.joinToString("، ")),
                    color = HamsafarTheme.colors.muted,
                    style = HamsafarType.caption,
                )
            }
        }
    }
}

// Quote preview for a replied-to message; a media-only message shows its attachment word.
internal fun replyOf(
    byId: Map<UUID, Message>,
    videoWord: String,
    imageWord: String,
    nameOf: (UUID) -> String,
    id: UUID?,
): ReplyInfo? {
    // Returns null when there is no reply id or the target isn't in the map.
    val target = id?.let { byId[it] } ?: return null
    // A video attachment picks the video word, otherwise the image word. This matches mediaWord
    // for the composer label.
    val fallback = if (target.attachments.any { it.kind == Attachment.Kind.video }) videoWord else imageWord
    return ReplyInfo(
        name = nameOf(target.senderId),
        text = target.body.ifEmpty { fallback },
    )
}

/**
 * Empty-state view: a mascot, a title and tappable suggestion chips. Each chip passes its exact
 * text to onSuggest.
 */
@Composable
private fun EmptyChat(onSuggest: (String) -> Unit, modifier: Modifier = Modifier) {
    Column(modifier = modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Mascot()
        Text(stringResource(R.string.chat_empty), color = HamsafarTheme.colors.text, style = HamsafarType.title)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // FlowRow wraps the chips onto new lines when they don't fit the width, and centres
            // each line.
            SUGGESTIONS.forEach { s ->
                Box(
                    modifier = Modifier
                        .height(38.dp)
                        .clip(CircleShape)
                        .border(1.5.dp, HamsafarTheme.colors.border, CircleShape)
                        .background(HamsafarTheme.colors.surface)
                        .clickable { onSuggest(s) }
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(s, color = HamsafarTheme.colors.text, style = HamsafarType.label)
                }
            }
        }
    }
}

/**
 * Error text with a retry button that calls onRetry directly. ChatBody centres it in the body box.
 */
@Composable
private fun ChatError(onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.chat_error), color = HamsafarTheme.colors.danger)
        TextButton(onClick = onRetry) { retryLabel() }
    }
}

/**
 * The RowScope receiver lets this lambda be passed straight as TextButton's content slot.
 */
private val retryLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_retry)) }

/**
 * Paging starts once the first visible row index drops to this value or below.
 */
private const val LOAD_OLDER_AT = 3
/**
 * A last visible row within this many rows of the end counts as being at the bottom.
 */
private const val NEAR_BOTTOM_ITEMS = 2

/** Messages from one sender within this many minutes of each other form one run. */
private const val RUN_GAP_MINUTES = 5L

/** Gap above the keyboard while it's open, and above the bottom bar otherwise. */
private val KEYBOARD_GAP = 8.dp
/**
 * Added below the panel on top of the fixed bar height and the navigation inset when the keyboard
 * is closed.
 */
private val BAR_GAP = 8.dp

/**
 * Fixed phrases shown as chips in the empty state and handed verbatim to onSuggest.
 */
private val SUGGESTIONS = listOf(
    "سلام به همه",
    "کی حرکت می‌کنیم؟",
    "لیست وسایل رو چک کنید",
)
