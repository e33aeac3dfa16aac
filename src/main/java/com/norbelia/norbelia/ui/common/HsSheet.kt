/*
 * Draws a modal bottom sheet: a full-screen scrim that closes on tap, and a bottom-anchored,
 * height-capped, scrolling column that slides into place. One motion value from
 * rememberSheetMotion drives both the scrim's alpha and the sheet's vertical offset. That value is
 * also copied into the optional SheetCount from LocalSheetCount, together with an open count, so
 * code outside the sheet can react to open sheets. SheetTitle puts the title, the caller's actions
 * and SheetCloseButton in one row above the caller's content.
 */
package com.norbelia.norbelia.ui.common

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/** Sheets never reach the very top: the scrim stays visibly tappable. */
private const val MAX_HEIGHT_FRACTION = 0.92f

/** The open-sheet counter sheets report into; null when nothing provides one. */
val LocalSheetCount = staticCompositionLocalOf<SheetCount?> { null }

/**
 * The shared modal sheet surface: scrim, elevation, max-height, the upward
 * open/close motion and back-to-close behaviour are identical for every sheet.
 */
@Suppress("detekt:LongMethod")
@Composable
fun HsSheet(
    title: String,
    onClose: () -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
    topGap: Dp = 20.dp,
    inset: PaddingValues = PaddingValues(
        start = 16.dp,
        top = 16.dp,
        end = 16.dp,
        bottom = 24.dp,
    ),
    maxHeightFraction: Float = MAX_HEIGHT_FRACTION,
    titleActions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // motion.value runs from 0 (hidden) to 1 (in place): the scrim's alpha follows it directly,
    // and the sheet's offset is the remaining fraction of its own height.
    val motion = rememberSheetMotion()
    // A back press goes through motion.dismiss with onClose, while a scrim tap or the close button
    // calls onClose directly.
    BackHandler { motion.dismiss(onClose) }

    val sheetCount = LocalSheetCount.current
    // Keyed on the counter, so if a different SheetCount is provided, the old one is decremented
    // before the new one is incremented and open stays balanced.
    DisposableEffect(sheetCount) {
        sheetCount?.let { it.open += 1 }
        // Leaving composition also resets the shared cover to 0f, whatever other sheets reported.
        onDispose { sheetCount?.apply { open -= 1; cover = 0f } }
    }
    // Mirror this sheet's animation progress into the shared counter.
    LaunchedEffect(sheetCount, motion) {
        // snapshotFlow emits each new motion.value; with no counter provided the collection still
        // runs but writes nothing.
        snapshotFlow { motion.value }.collect { cover -> sheetCount?.cover = cover }
    }

    BoxWithConstraints(modifier.fillMaxSize()) {
        // Pairing a remembered interaction source with indication = null lets the scrim take taps
        // without drawing a ripple over the whole screen.
        val interactions = remember { MutableInteractionSource() }
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = motion.value }
                .background(HamsafarTheme.colors.overlay)
                .clickable(
                    interactionSource = interactions,
                    indication = null,
                    onClick = onClose,
                ),
        )
        // The cap comes from BoxWithConstraints: with 800.dp available and the 0.92 default, the
        // sheet is at most 736.dp tall. The offset uses the sheet's own measured height, so at
        // motion 0.25 a 400 px sheet sits 300 px low. Clip and background come before the inset
        // padding so the surface colour extends behind the nav bar and keyboard. Scrolling comes
        // before the inset padding so that padding scrolls with the content.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = maxHeight * maxHeightFraction)
                // Content slides UP from fully offscreen to place.
                .graphicsLayer { translationY = (1f - motion.value) * size.height }
                .clip(HamsafarShapes.sheetTop)
                .background(HamsafarTheme.colors.surface)
                // Keyboard inset on top of nav bar: fields stay visible.
                .windowInsetsPadding(
                    WindowInsets.navigationBars.union(WindowInsets.ime),
                )
                .verticalScroll(rememberScrollState())
                .padding(inset)
                .semantics { paneTitle = title }
                .testTag(tag),
        ) {
            // The title row sits inside the scrolling column, so it scrolls away with long
            // content.
            SheetTitle(title = title, onClose = onClose, actions = titleActions)
            // topGap separates the title from the content, and each child of content is spaced
            // 20.dp from the next.
            Column(
                modifier = Modifier.padding(top = topGap),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                content = content,
            )
        }
    }
}

/** The title + close row every sheet carries identically. */
@Composable
private fun SheetTitle(
    title: String,
    onClose: () -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title all leftover width, pushing the actions and the close button
        // to the row's end.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = HamsafarTheme.colors.text,
            style = HamsafarType.sheetTitle,
        )
        actions()
        SheetCloseButton(onClose)
    }
}

/** Round close button shown at the end of a sheet's title row. */
@Composable
fun SheetCloseButton(onClose: () -> Unit) {
    // A fixed 36.dp circle with a 1.dp border. Clipping before clickable keeps the touch ripple
    // inside the circle.
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(HamsafarTheme.colors.surface)
            .border(BorderStroke(1.dp, HamsafarTheme.colors.border), CircleShape)
            .clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The 18.dp icon is centred in the circle, and its contentDescription is the label screen
        // readers announce for the button.
        Icon(
            painter = painterResource(R.drawable.ic_hs_close),
            contentDescription = stringResource(R.string.new_expense_close),
            modifier = Modifier.size(18.dp),
            tint = HamsafarTheme.colors.text,
        )
    }
}
