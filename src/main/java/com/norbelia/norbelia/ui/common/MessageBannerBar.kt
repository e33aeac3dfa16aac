/*
 * Shows a tappable message banner card that dismisses itself after a fixed time or on an upward
 * swipe, with a thin bar under the content showing the time left. One effect keyed on the banner
 * runs the progress animation from 0 to 1 and, after the same duration, calls onDismiss. The
 * animated value sets how wide the countdown bar is drawn. Drag distance is summed in local state
 * and checked against a threshold when the drag ends. Because these are keyed on banner, a new
 * banner value restarts the timer, resets the drag sum and rebuilds the gesture handler.
 */
package com.norbelia.norbelia.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.chat.MessageBanner
import com.norbelia.norbelia.ui.theme.HamsafarTheme

/**
 * Used both as the animation duration and as the dismiss delay, so the bar reaches zero width just
 * as onDismiss fires.
 */
private const val BANNER_MS = 4000
/**
 * Upward drags report negative amounts, so the threshold is negative. A drag totalling -30 px at
 * release dismisses, while -20 px does not.
 */
private const val SWIPE_UP_PX = -24f

/**
 * In-app message banner: an avatar initial + bold sender name, message preview,
 * a "+N" tally for further messages, a "now" label, and a 4-second shrink
 * countdown (tap to open the room, swipe up to dismiss, or auto-dismiss on end).
 */
@Composable
fun MessageBannerBar(
    banner: MessageBanner,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = HamsafarTheme.colors
    var dragY by remember { mutableStateOf(0f) }
    // Keyed on banner so each new banner gets a fresh Animatable starting at 0 instead of carrying
    // on from the previous banner's progress.
    val progress = remember(banner) { Animatable(0f) }

    // Reset drag + restart the countdown every time a NEW banner value arrives.
    LaunchedEffect(banner) { dragY = 0f }
    // When banner changes before the delay ends, this coroutine and the animation it launched are
    // cancelled. The old banner's onDismiss then never runs, and the new banner starts its own
    // full 4000 ms.
    LaunchedEffect(banner) {
        launch { progress.animateTo(1f, animationSpec = tween(durationMillis = BANNER_MS, easing = LinearEasing)) }
        // The animation was launched as a child coroutine, so this delay runs alongside it rather
        // than after it finishes.
        delay(BANNER_MS.toLong())
        onDismiss()
    }

    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = modifier
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.borderStrong, shape)
            .pointerInput(banner) {
                // onDragStart zeroes dragY, so each gesture measures only its own movement. Only
                // the net total at release is compared, which means a drag that goes up and comes
                // back down does not dismiss.
                detectVerticalDragGestures(
                    onDragStart = { dragY = 0f },
                    onDragEnd = {
                        if (dragY < SWIPE_UP_PX) onDismiss()
                    },
                    onVerticalDrag = { _, dragAmount -> dragY += dragAmount },
                )
            }
            .clickable(onClick = onOpen)
            .testTag("message_banner"),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(colors.primaryTint),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) returns an empty string for an empty senderName, so the circle is left
                // blank instead of throwing.
                Text(banner.senderName.take(1), color = colors.primary, fontWeight = FontWeight.Bold)
            }
            Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(
                    banner.senderName,
                    color = colors.text,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    banner.text,
                    color = colors.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The tally shows only for positive counts, so zero hides it.
                if (banner.more > 0) {
                    Text(
                        stringResource(R.string.chat_banner_more, banner.more),
                        color = colors.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Text(stringResource(R.string.chat_banner_now), color = colors.muted, style = MaterialTheme.typography.labelSmall)
        }
        // 4-second shrink-away countdown bar (width driven by the animation, not a layout value).
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .height(2.dp)
                .background(colors.border),
            contentAlignment = Alignment.TopStart,
        ) {
            // The width fraction is 1 - progress. At 1000 ms the linear progress is 0.25, so the
            // bar covers 75% of the track, and at 4000 ms its width is 0.
            Box(
                modifier = Modifier
                    .fillMaxWidth(1f - progress.value)
                    .height(2.dp)
                    .background(colors.primary),
            )
        }
    }
}
