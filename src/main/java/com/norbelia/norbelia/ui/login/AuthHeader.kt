/*
 * Draws the top of the login screen: a speech-bubble greeting, then the mascot, then a subtitle,
 * stacked and centered across the width. AuthHeader works out its top padding from the status-bar
 * inset, so the bubble starts at about the same distance from the window top whatever the inset.
 * WelcomeBubble builds the bubble from two overlapping boxes. The caller's ink color is used only
 * for the subtitle; the bubble takes its colors from the theme.
 */
package com.norbelia.norbelia.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.common.Mascot
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/**
 * Target distance, in dp, from the very top of the window down to the bubble.
 */
private const val LOGO_TOP_DP = 64

@Composable
fun AuthHeader(ink: Color) {
    // The inset height is read from the window, e.g. a 24dp status bar gives 64 − 24 = 40dp of
    // padding, while a 56dp bar would give 8dp, raised to 16dp.
    val statusBarTop =
        androidx.compose.foundation.layout.WindowInsets.statusBars
            .asPaddingValues()
            .calculateTopPadding()
    // Distance from the top of the window, less the status bar, never below 16dp.
    val topPadding = (LOGO_TOP_DP.dp - statusBarTop).coerceAtLeast(16.dp)
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = topPadding, bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        WelcomeBubble()
        Spacer(Modifier.height(12.dp))
        Mascot(size = 120.dp)
        Spacer(Modifier.height(4.dp))
        // The ink color is copied with its alpha set to 0.85, not scaled, so an already
        // translucent ink ends up at 0.85 opacity.
        Text(
            stringResource(R.string.login_brand_subtitle),
            style = HamsafarType.label,
            color = ink.copy(alpha = .85f),
            textAlign = TextAlign.Center,
        )
    }
}

// Speech bubble: a surface card with a small rotated square as its tail.
@Composable
private fun WelcomeBubble() {
    val colors = HamsafarTheme.colors
    // BottomCenter lines up the tail's bottom edge with the card's; the 6dp offset and 45° turn
    // then push one corner below the card.
    Box(contentAlignment = Alignment.BottomCenter) {
        // The little tail/pointer part of the balloon.
        Box(
            Modifier
                .offset(y = 6.dp)
                .size(14.dp)
                .rotate(45f)
                .background(colors.surface),
        )
        // The card is declared after the tail, so it draws over the tail's upper half and only the
        // point shows. The shadow comes before clip so that the clip does not cut it away.
        Text(
            stringResource(R.string.login_welcome),
            modifier =
                Modifier
                    .shadow(4.dp, HamsafarShapes.card, spotColor = colors.shadow)
                    .clip(HamsafarShapes.card)
                    .background(colors.surface)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .semantics { heading() },
            style = HamsafarType.label,
            color = colors.text,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
