/*
 * Draws two chat loading indicators in Compose: a status row with a small spinner and caption, and
 * a pulsing skeleton of message bubbles. ChatStatus reads the ambient online flag and draws
 * nothing when online and not refreshing. ChatSkeleton runs one infinite alpha animation and
 * applies it to the whole column. It then builds one SkeletonBubble per entry of the fixed row
 * pattern, so every placeholder fades in step.
 */
package com.norbelia.norbelia.ui.chat

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.common.LocalOnline
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/**
 * One leg of the pulse; with RepeatMode.Reverse the alpha climbs from 0.35 to 0.75 and falls back,
 * so a full cycle takes 1800 ms.
 */
private const val SKELETON_PULSE_MS = 900
private const val SKELETON_LOW = 0.35f
private const val SKELETON_HIGH = 0.75f

// (mine, widthFraction, lines) pattern mimicking a back-and-forth thread.
private val SKELETON_ROWS = listOf(
    Triple(false, 0.55f, 2), Triple(false, 0.35f, 1), Triple(true, 0.6f, 2),
    Triple(false, 0.7f, 3), Triple(true, 0.4f, 1), Triple(false, 0.5f, 2),
    Triple(true, 0.65f, 1),
)

/** Small spinner with a status line, shown while offline or refreshing. */
@Composable
fun ChatStatus(refreshing: Boolean) {
    val online = LocalOnline.current
    // Online and idle leaves nothing to report, so the composable returns before emitting any
    // layout.
    if (online && !refreshing) return
    // Being offline takes priority: offline while refreshing still shows the waiting caption, and
    // the updating caption appears only when online and refreshing.
    val label = stringResource(
        if (online) R.string.chat_status_updating else R.string.chat_status_waiting,
    )
    Row(
        Modifier.padding(top = 2.dp).testTag("chat_status"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Spinner and caption share the muted colour so the row reads as secondary status text.
        CircularProgressIndicator(
            Modifier.size(12.dp),
            color = HamsafarTheme.colors.muted,
            strokeWidth = 1.5.dp,
        )
        Text(label, color = HamsafarTheme.colors.muted, style = HamsafarType.caption)
    }
}

/**
 * Pulsing bubble skeletons. Own bubbles sit at the start edge, incoming ones
 * at the end edge, each a rounded rect in varied widths with text lines inside.
 */
@Composable
fun ChatSkeleton(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "chat-skeleton")
    // A single animated value feeds the Column's alpha modifier, so every bubble pulses together
    // rather than each running its own transition.
    val alpha by transition.animateFloat(
        initialValue = SKELETON_LOW,
        targetValue = SKELETON_HIGH,
        animationSpec = infiniteRepeatable(tween(SKELETON_PULSE_MS), RepeatMode.Reverse),
        label = "alpha",
    )
    // Bottom arrangement packs the rows against the lower edge, leaving any spare height above
    // them, with 12 dp between rows.
    Column(
        modifier
            .fillMaxSize()
            .padding(16.dp)
            .alpha(alpha)
            .testTag("chat_skeleton"),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.Bottom),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each Triple destructures in declaration order as mine, widthFraction, lines.
        SKELETON_ROWS.forEach { (mine, widthFraction, lines) ->
            SkeletonBubble(mine, widthFraction, lines)
        }
    }
}

@Composable
private fun SkeletonBubble(mine: Boolean, widthFraction: Float, lines: Int) {
    val colors = HamsafarTheme.colors
    // The outer row fills the full width, so horizontalArrangement can push the bubble to either
    // edge.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.Start else Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        // Bottom alignment keeps the avatar dot level with the bubble's lower edge, however many
        // lines the bubble holds.
        Row(
            verticalAlignment = Alignment.Bottom,
            modifier = Modifier,
        ) {
            // Bubble placeholder.
            Box(
                modifier = Modifier
                    .fillMaxWidth(widthFraction)
                    .background(
                        color = if (mine) colors.primaryTint else colors.surface,
                        shape = RoundedCornerShape(18.dp),
                    )
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The last bar is shortened to 60% width only when there are several lines.
                    // For example, lines = 3 gives widths 1, 1 and 0.6, while lines = 1 gives one
                    // full-width bar.
                    repeat(lines) { i ->
                        Box(
                            Modifier
                                .fillMaxWidth(
                                    if (i == lines - 1 && lines > 1) 0.6f else 1f,
                                )
                                .height(10.dp)
                                .background(colors.border, CircleShape),
                        )
                    }
                }
            }
            // Incoming bubbles carry a small avatar dot on their trailing edge.
            if (!mine) {
                // An 8 dp gap and a 32 dp circle in the border colour stand in for the sender's
                // avatar.
                Box(
                    Modifier
                        .padding(start = 8.dp)
                        .size(32.dp)
                        .background(colors.border, CircleShape),
                )
            } else {
                // Takes no width, so own bubbles reserve no space where incoming bubbles place the
                // avatar.
                Box(Modifier.width(0.dp))
            }
        }
    }
}
