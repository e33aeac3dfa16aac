/*
 * Draws a loading placeholder made of rounded, bordered boxes that fade in and out together.
 * SwitchingSkeleton sets up one infinite alpha animation and applies it to the whole column, so
 * every Block pulses in step. Block draws a single theme-tinted box with a short bar inside. The
 * constants at the end set the fade range and its period.
 */
package com.norbelia.norbelia.ui.home

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.norbelia.norbelia.ui.theme.HamsafarTheme

/**
 * Pulsing placeholder layout: one tall full-width block plus two rows of tiles.
 */
@Composable
fun SwitchingSkeleton(modifier: Modifier = Modifier) {
    val pulse = rememberInfiniteTransition(label = "home-switching")
    // Alpha runs from 0.55 up to 1 over 800 ms, then reverses, so one full dim-bright-dim cycle
    // takes 1600 ms.
    val alpha by pulse.animateFloat(
        initialValue = PULSE_LOW,
        targetValue = PULSE_HIGH,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = PULSE_MS),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "alpha",
    )

    // The alpha is applied once on the Column rather than per Block, so all boxes share the same
    // fade; the test tag lets UI tests find the placeholder.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .alpha(alpha)
            .testTag("home_switching"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Block(height = 150.dp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Weight splits the row evenly: on a 360 dp screen, 360 minus 32 dp of padding minus
            // three 10 dp gaps leaves 298 dp, so each tile is 74.5 dp wide.
            repeat(4) { Block(height = 78.dp, modifier = Modifier.weight(1f)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // With the same 328 dp row, one 10 dp gap leaves 159 dp per tile.
            repeat(2) { Block(height = 94.dp, modifier = Modifier.weight(1f)) }
        }
    }
}

@Composable
private fun Block(height: Dp, modifier: Modifier = Modifier) {
    val colors = HamsafarTheme.colors
    // Fill and border use the same 20 dp corner shape so the outline follows the fill; the inner
    // bar takes 40% of the width left after its 16 dp padding.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(colors.primaryTint, RoundedCornerShape(20.dp))
            .border(1.dp, colors.border, RoundedCornerShape(20.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Narrow placeholder bar.
        Box(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(0.4f)
                .height(10.dp)
                .background(colors.borderStrong, CircleShape),
        )
    }
}

private const val PULSE_HIGH = 1f
/**
 * The low end stays above zero, so the boxes never fully disappear at the dimmest point.
 */
private const val PULSE_LOW = 0.55f
private const val PULSE_MS = 800
