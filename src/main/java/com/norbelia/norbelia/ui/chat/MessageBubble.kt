/*
 * Renders chat message bubbles for messages from the server and for messages still being sent, and
 * both kinds share one BubbleBody surface with a footer slot. MessageBubble wraps that surface in
 * SwipeToAct, which keeps a horizontal drag in an Animatable offset and calls reply or edit when
 * the drag is released past a trigger distance. A tap opens an inline action row under the bubble,
 * and the row is scrolled into view when it opens. PendingBubble has no swipe and offers retry or
 * discard from a dropdown, and only for a failed send. The drag layer is laid out left-to-right
 * while the bubble content keeps the caller's layout direction.
 */
package com.norbelia.norbelia.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Message
import com.norbelia.norbelia.domain.IRAN_ZONE
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.MemberAvatar
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.UUID

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.launch

/** Fraction of the available width a bubble may occupy. */
private const val BUBBLE_MAX_FRACTION = 0.85f

/** Alpha for the quoted text inside a reply. */
private const val SOFT_ALPHA = 0.85f

/** Alpha for the footer clock — a touch softer than the quote text. */
private const val TIME_ALPHA = 0.75f

/**
 * How far a swipe must travel before the reply/edit action fires. The drag
 * is resisted past this point, not stopped dead.
 */
private val SWIPE_TRIGGER = 72.dp

/** Farthest a bubble may be dragged, as a multiple of [SWIPE_TRIGGER]. */
private const val SWIPE_MAX_FACTOR = 1.4f

/** 1:1 movement up to the trigger, this fraction of it beyond. */
private const val SWIPE_RESISTANCE = 0.6f

/** Emoji offered for quick reactions. */
val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "🙏")

/** Size of the sender avatar beside other members' bubbles. */
private val AVATAR_SIZE = 32.dp

/** Hour and minute of [at] in [zone], as "HH:mm" in Persian digits. */
fun messageClock(at: OffsetDateTime, zone: ZoneId = IRAN_ZONE): String {
    // atZoneSameInstant keeps the instant and moves it into the zone, so 20:45 at offset +00:00,
    // shown in a zone at +03:30, becomes 00:15 on the next day.
    val time = at.atZoneSameInstant(zone).toLocalTime()
    // Locale.US fixes the digits that %02d produces, whatever the device locale, and pads them to
    // two places, so 9:05 comes out as "09:05" before toPersianDigits maps each digit.
    return String.format(Locale.US, "%02d:%02d", time.hour, time.minute).toPersianDigits()
}

/**
 * One message bubble. Presentation comes in pre-resolved so callers do not
 * depend on the room module's member model.
 *
 * Gestures:
 * • tap — toggle the inline action row;
 * • horizontal swipe — reply, or edit on the user's own messages.
 *
 * @param senderName shown above the body only on other members' messages,
 * and only when [showName] is set.
 * @param sender the avatar context, shown beside other members' messages
 * when [showAvatar] is set.
 */
@Composable
fun MessageBubble(
    message: Message,
    mine: Boolean,
    senderName: String,
    sender: SenderLook,
    showName: Boolean,
    showAvatar: Boolean,
    reply: ReplyInfo?,
    myUserId: UUID,
    media: MediaActions,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onToggleReaction: (emoji: String, mine: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The state is keyed by message.id, so if this slot starts showing a different message, the
    // action row resets to closed instead of carrying over.
    var actionsOpen by remember(message.id) { mutableStateOf(false) }

    // canEdit follows mine, so a left swipe can only reach the edit action on the user's own
    // messages.
    SwipeToAct(
        canEdit = mine,
        onReply = onReply,
        onEdit = onEdit,
        modifier = modifier,
    ) {
        // Other members' rows add the avatar slot after the column, so the avatar sits on the end
        // side of the bubble.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (mine) Arrangement.Start else Arrangement.End,
            verticalAlignment = Alignment.Bottom,
        ) {
            // weight(1f, fill = false) lets the column shrink to its content but stops a wide
            // bubble from pushing the avatar slot out of the row.
            Column(
                modifier = Modifier.weight(1f, fill = false),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = if (mine) Alignment.Start else Alignment.End,
            ) {
                // Passing null for senderName hides the name row. The footer gets the edited mark
                // whenever editedAt is set. The cancel callback here is a no-op, so a server
                // message ignores the media grid's cancel.
                BubbleBody(
                    mine = mine,
                    senderName = if (!mine && showName) senderName else null,
                    reply = reply,
                    tiles = tilesOf(message),
                    body = message.body,
                    footer = { BubbleFooter(message.createdAt, mine, message.editedAt != null) },
                    media = media,
                    onCancelMedia = {},
                    onClick = { actionsOpen = !actionsOpen },
                )

                // The reactions sit under their own bubble, outside it.
                ReactionRow(message, myUserId, onToggleReaction)

                // The row is added to composition only while open, so the requester and the effect
                // below start fresh on each opening.
                if (actionsOpen) {
                    // The bubble can sit deep in a scrolled room, so the
                    // action row is brought into view once it opens.
                    val actionsLift = remember { BringIntoViewRequester() }
                    // LaunchedEffect(Unit) runs once each time this branch enters composition, so
                    // closing and reopening the row scrolls it into view again.
                    LaunchedEffect(Unit) { actionsLift.bringIntoView() }

                    // Each action first sets actionsOpen to false and only then calls out, so the
                    // row never stays open after an action is taken.
                    ActionRow(
                        message,
                        myUserId,
                        mine,
                        { actionsOpen = false; onReply() },
                        { actionsOpen = false; onEdit() },
                        { emoji: String, reacted: Boolean ->
                            actionsOpen = false
                            // The boolean from ActionRow is passed through unchanged as the second
                            // argument of onToggleReaction.
                            onToggleReaction(emoji, reacted)
                        },
                        Modifier.bringIntoViewRequester(actionsLift),
                    )
                }
            }
            // The slot is added even when showAvatar is false, because it reserves the avatar's
            // width and keeps a run of bubbles from one sender aligned.
            if (!mine) AvatarSlot(sender, showAvatar)
        }
    }
}

/**
 * A message still being sent, in the same shape as a server one. A tap on a
 * failed send opens its retry/discard menu.
 */
@Composable
fun PendingBubble(
    pending: PendingMessage,
    reply: ReplyInfo?,
    media: MediaActions,
    onRetry: () -> Unit,
    onDiscard: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The state is keyed by localId, so a reused slot does not keep another pending message's menu
    // open.
    var actionsOpen by remember(pending.localId) { mutableStateOf(false) }

    // There is no SwipeToAct here, so a pending message cannot be replied to or edited by a swipe.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The bubble is always aligned to start because a pending message is always drawn as the
        // user's own.
        Column(
            modifier = Modifier.weight(1f, fill = false),
            horizontalAlignment = Alignment.Start,
        ) {
            // The media grid's cancel is wired to onDiscard, so cancelling a pending tile discards
            // the whole pending message.
            BubbleBody(
                mine = true,
                senderName = null,
                reply = reply,
                tiles = tilesOf(pending),
                body = pending.body,
                footer = { PendingFooter(pending) },
                media = media,
                onCancelMedia = onDiscard,
                onClick = {
                    // Only a failed send has actions to offer.
                    if (pending.state == PendingState.FAILED) actionsOpen = true
                },
            )
            // The menu opens only through the failed-state tap above, and dismissing it or picking
            // either item closes it first.
            DropdownMenu(
                expanded = actionsOpen,
                onDismissRequest = { actionsOpen = false },
            ) {
                DropdownMenuItem(
                    text = { Text(text = stringResource(R.string.chat_retry)) },
                    onClick = { actionsOpen = false; onRetry() },
                )
                DropdownMenuItem(
                    text = {
                        Text(
                            text = stringResource(R.string.chat_discard),
                            color = HamsafarTheme.colors.danger,
                        )
                    },
                    onClick = { actionsOpen = false; onDiscard() },
                )
            }
        }
    }
}

/** The avatar column beside another member's bubble; left empty when hidden. */
@Composable
private fun AvatarSlot(sender: SenderLook, show: Boolean) {
    // The box always has the avatar's size, even when the avatar is hidden, which is how
    // AvatarSlot keeps the space.
    Box(
        modifier = Modifier
            .padding(start = 8.dp)
            .size(AVATAR_SIZE),
    ) {
        if (show) {
            MemberAvatar(
                sender.uploadId,
                sender.initial,
                sender.colorIndex,
                AVATAR_SIZE,
            )
        }
    }
}

/**
 * Horizontal drags on a bubble — right replies, left edits when [canEdit].
 * Crossing the trigger length gives one haptic tick per reach.
 */
@Composable
private fun SwipeToAct(
    canEdit: Boolean,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Holds the displayed offset in pixels. Drags move it with snapTo, and a release animates it
    // back to 0.
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // Converts the trigger from dp to pixels for the current density; for example, 72.dp at a
    // density of 2.75 is 198px.
    val trigger = with(LocalDensity.current) { SWIPE_TRIGGER.toPx() }
    // Records whether the haptic tick has already fired for the current reach past the trigger, so
    // the tick fires once per crossing and not on every frame.
    val armed = remember { mutableStateOf(false) }
    val layoutDirection = LocalLayoutDirection.current
    // The gesture below outlives recompositions, so it calls the latest callbacks, not the first.
    val currentOnReply by rememberUpdatedState(onReply)
    val currentOnEdit by rememberUpdatedState(onEdit)

    // The drag and its icons are laid out left-to-right; the bubble itself
    // keeps the caller's direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .pointerInput(canEdit, trigger) {
                    // The drag logic keeps its position here and treats it as the true value. The
                    // Animatable only follows it through launched snapTo calls, which may land a
                    // frame later.
                    var position = 0f

                    // Used for both the end and the cancel of a drag. It clears the haptic flag
                    // and animates the bubble back to rest.
                    fun release() {
                        armed.value = false
                        scope.launch { offset.animateTo(0f) }
                    }

                    // A drag starts from the current offset, so grabbing a bubble mid-return
                    // continues from where it is. Each step moves 1:1 while the position is under
                    // the trigger and by 0.6 of the step beyond it, then is clamped to 1.4 times
                    // the trigger. With a trigger of 198px, a step of 20 from 190 reaches 210, the
                    // next step of 20 adds only 12 to reach 222, and the cap is about 277. Without
                    // canEdit the lower clamp is 0, so a left drag never moves the bubble.
                    detectHorizontalDragGestures(
                        onDragStart = {
                            position = offset.value
                            armed.value = false
                        },
                        onDragEnd = {
                            if (position >= trigger) {
                                // The release position decides the action: at or beyond the
                                // trigger to the right calls reply, whether or not editing is
                                // allowed.
                                currentOnReply()
                            } else if (canEdit && position <= -trigger) {
                                // A left release at or past the trigger calls edit. When editing
                                // is not allowed, the position can never go below 0, so this
                                // branch cannot be reached.
                                currentOnEdit()
                            }
                            release()
                        },
                        onDragCancel = { release() },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            val step = if (abs(position) < trigger) dragAmount else dragAmount * SWIPE_RESISTANCE
                            val limit = trigger * SWIPE_MAX_FACTOR
                            position = (position + step).coerceIn(if (canEdit) -limit else 0f, limit)
                            val target = position
                            scope.launch { offset.snapTo(target) }
                            val reached = abs(target) >= trigger
                            if (reached && !armed.value) {
                                // The first frame that reaches the trigger sets the flag and fires
                                // one haptic tick. Later frames past the trigger stay silent.
                                armed.value = true
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            } else if (!reached) {
                                // Dropping back under the trigger clears the flag, so crossing the
                                // trigger again in the same drag ticks again.
                                armed.value = false
                            }
                        },
                    )
                },
        ) {
            // Reading offset.value during composition makes this block recompose as the offset
            // changes, which keeps the icons in step with the drag.
            val dragged = offset.value
            // Progress runs from 0 to 1. With a 198px trigger, a drag of 99px gives 0.5, and
            // anything at or past the trigger clamps to 1.
            val progress = (abs(dragged) / trigger).coerceAtMost(1f)
            // A right drag uncovers the left edge, so the reply hint is placed at CenterStart in
            // the forced left-to-right layout.
            if (dragged > 0f) {
                SwipeIcon(
                    iconRes = R.drawable.ic_hs_reply,
                    progress = progress,
                    modifier = Modifier.align(Alignment.CenterStart),
                )
            }
            // A left drag uncovers the right edge, which is where the edit hint goes. Only one
            // hint shows at a time, and neither shows at rest.
            if (dragged < 0f) {
                SwipeIcon(
                    iconRes = R.drawable.ic_hs_edit,
                    progress = progress,
                    modifier = Modifier.align(Alignment.CenterEnd),
                )
            }
            // The lambda form of offset applies the shift during placement, and roundToInt snaps
            // it to whole pixels.
            Box(
                modifier = Modifier.offset { IntOffset(offset.value.roundToInt(), 0) },
            ) {
                // Restores the caller's layout direction so the bubble's own content is not laid
                // out left-to-right.
                CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
                    content()
                }
            }
        }
    }
}

/**
 * The reply/edit hint behind a dragged bubble, faded in and grown by how far
 * it has been pulled.
 */
@Composable
private fun SwipeIcon(
    iconRes: Int,
    progress: Float,
    modifier: Modifier = Modifier,
) {
    // Alpha follows progress, so the hint is invisible at rest and fully shown once the drag
    // reaches the trigger.
    val colors = HamsafarTheme.colors
    Box(
        modifier = modifier
            .padding(horizontal = 8.dp)
            .size(32.dp)
            .alpha(progress)
            .clip(CircleShape)
            .background(colors.primaryTint),
        contentAlignment = Alignment.Center,
    ) {
        // The icon grows linearly from 10.8dp at progress 0 to 18dp at progress 1 inside a fixed
        // 32dp circle.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(18.dp * (0.4f * progress + 0.6f)),
            tint = colors.primary,
        )
    }
}

/**
 * Shows the sender's name as a bold accent-coloured caption, with a 4dp gap before whatever comes
 * next in the bubble.
 */
@Composable
private fun SenderName(name: String) {
    val colors = HamsafarTheme.colors
    Text(
        text = name,
        modifier = Modifier.padding(bottom = 4.dp),
        color = colors.accentText,
        fontWeight = FontWeight.Bold,
        style = HamsafarType.caption,
    )
}

/**
 * The bubble surface itself, shared by server and local messages:
 * primary-filled for mine, hairline-bordered surface for theirs.
 */
@Composable
private fun BubbleBody(
    mine: Boolean,
    senderName: String?,
    reply: ReplyInfo?,
    tiles: List<MediaTile>,
    body: String,
    footer: @Composable () -> Unit,
    media: MediaActions,
    onCancelMedia: () -> Unit,
    onClick: () -> Unit,
) {
    // The same shape is used for the background, the border and the clip, so all three share one
    // outline.
    val colors = HamsafarTheme.colors
    val shape = bubbleShape(mine)
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .maxWidthFraction(BUBBLE_MAX_FRACTION)
            .background(
                color = if (mine) colors.primary else colors.surface,
                shape = shape,
            )
            .run {
                // Only other members' bubbles get the 1dp border. The user's own bubbles rely on
                // their primary fill.
                if (mine) {
                    this
                } else {
                    border(1.dp, colors.border, shape)
                }
            }
            .clip(shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // Content stacks in a fixed order: name, quoted reply, media grid, body, then footer, and
        // each part is skipped when it is absent.
        if (senderName != null) SenderName(senderName)
        if (reply != null) ReplyQuote(info = reply, mine = mine)
        if (tiles.isNotEmpty()) {
            MediaGrid(tiles, media.onOpen, media.onSave, onCancelMedia)
        }
        // A media-only message has an empty body, so no text row is added, and the body's 8dp top
        // gap applies only when tiles come before it.
        if (body.isNotEmpty()) {
            Text(
                text = body,
                // A body under media keeps a gap from it.
                modifier = Modifier.padding(top = if (tiles.isEmpty()) 0.dp else 8.dp),
                color = if (mine) colors.onPrimary else colors.text,
                style = HamsafarType.body,
            )
        }
        // Called last so the clock always sits under the content, whichever footer the caller
        // supplies.
        footer()
    }
}

/** The edited mark and clock under a server message. */
@Composable
private fun BubbleFooter(at: OffsetDateTime, mine: Boolean, edited: Boolean) {
    // soft gives onPrimary at the given alpha on the user's own primary fill, and the theme's
    // muted colour on other members' surfaces.
    val tint = soft(mine, TIME_ALPHA)
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(top = 4.dp),
    ) {
        // The edited label comes before the clock, and both use the same 10sp style and tint.
        if (edited) {
            Text(
                text = stringResource(R.string.chat_edited),
                style = HamsafarType.tab.copy(fontSize = 10.sp),
                color = tint,
            )
        }
        Text(
            text = messageClock(at),
            style = HamsafarType.tab.copy(fontSize = 10.sp),
            color = tint,
        )
    }
}

/**
 * Footer of a local message: a failure mark and label, or a spinner while it
 * is still queued, followed by the clock.
 */
@Composable
private fun PendingFooter(message: PendingMessage) {
    val colors = HamsafarTheme.colors
    // The tint is fixed to the user's own style because pending messages are always drawn as the
    // user's own.
    val tint = soft(true, TIME_ALPHA)
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(top = 4.dp),
    ) {
        // Only the FAILED state shows the mark and label, and every other state shows the spinner.
        // The test tags let tests tell the two apart.
        if (message.state == PendingState.FAILED) {
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(colors.danger)
                    .testTag("pending_failed"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "!",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = HamsafarType.tab.copy(fontSize = 10.sp),
                )
            }
            Text(
                text = stringResource(R.string.chat_pending_failed),
                style = HamsafarType.tab.copy(fontSize = 10.sp),
                color = tint,
            )
        } else {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(10.dp)
                    .testTag("pending_spinner"),
                color = tint,
                strokeWidth = 1.5.dp,
            )
        }
        Text(
            text = messageClock(message.createdAt),
            style = HamsafarType.tab.copy(fontSize = 10.sp),
            color = tint,
        )
    }
}

/** The quoted original inside a reply: a tinted inset with a coloured rule. */
@Composable
private fun ReplyQuote(info: ReplyInfo, mine: Boolean) {
    val colors = HamsafarTheme.colors
    // The rule colour is also used for the quoted name, so the name matches the bar beside it.
    val rule = if (mine) colors.onPrimary else colors.primary
    // IntrinsicSize.Min gives the row a definite height from its text, so the 3dp rule's
    // fillMaxHeight matches the quote's height instead of collapsing.
    Row(
        modifier = Modifier
            .padding(bottom = 8.dp)
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(8.dp))
            .background(if (mine) colors.onPrimary.copy(alpha = 0.14f) else colors.primaryTint),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(rule),
        )
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        ) {
            Text(
                text = info.name,
                color = rule,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = HamsafarType.caption,
            )
            // The quoted text is cut to two lines with an ellipsis so a long original cannot make
            // the quote grow.
            Text(
                text = info.text,
                color = soft(mine, SOFT_ALPHA),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = HamsafarType.caption,
            )
        }
    }
}

/**
 * Caps the width at [fraction] of the incoming maximum width, never below the
 * minimum width.
 */
private fun Modifier.maxWidthFraction(fraction: Float): Modifier = layout { m, constraints ->
    val cap = (constraints.maxWidth * fraction).toInt().coerceAtLeast(constraints.minWidth)
    // The cap never goes below minWidth, so the constraints stay valid. With maxWidth 400 and a
    // minimum of 360, 400 × 0.85 = 340 is raised to 360.
    val p = m.measure(constraints.copy(maxWidth = cap))
    // The modifier reports the child's own size and places the child at the origin, so it narrows
    // the content without stretching it.
    layout(p.width, p.height) { p.place(0, 0) }
}

/** Rounded on all corners but one: bottom-start for mine, bottom-end for theirs. */
private fun bubbleShape(mine: Boolean): RoundedCornerShape =
    if (mine) RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 18.dp, bottomStart = 6.dp)
    else RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 6.dp, bottomStart = 18.dp)

/** Secondary text over whichever surface the bubble wears. */
@Composable
private fun soft(mine: Boolean, alpha: Float): Color =
    if (mine) HamsafarTheme.colors.onPrimary.copy(alpha = alpha)
    else HamsafarTheme.colors.muted
