/*
 * Shows a modal services sheet made of a full-screen focusable root, a dimming scrim and a
 * bottom-anchored panel. The scrim and the panel both read one shared `SheetMotion`: its value
 * drives the scrim's alpha and the panel's vertical offset. Back press, Escape, a scrim tap and
 * the close button all run the same `close` lambda. Going home and opening a tool also pass
 * through `motion.dismiss`, while retry does not. The body shows exactly one of four states,
 * chosen from `ServicesUiState` in a fixed priority order.
 */
package com.norbelia.norbelia.ui.services

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.common.LoadingState
import com.norbelia.norbelia.ui.common.SheetMotion
import com.norbelia.norbelia.ui.common.rememberSheetMotion
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/** Top corners rounded. */
private val SheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)

/**
 * Services sheet shown over the app: a dimming scrim and a bottom sheet rendering [state].
 * Closing, going home and opening a tool all play the sheet's exit animation first and then
 * call [onClose], [onGoHome] or [onOpen].
 */
@Composable
fun ServicesSheet(
    state: ServicesUiState,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onGoHome: () -> Unit,
    onOpen: (TripTool) -> Unit,
) {
    // At value 1 the scrim is opaque and the panel sits in place; at 0 the scrim is transparent
    // and the panel is pushed down by its full height.
    val motion = rememberSheetMotion()
    // Keyed on `motion` and `onClose`, so recompositions reuse one lambda until either key
    // changes. Back, Escape, scrim and close button all share it, so every exit path behaves the
    // same.
    val close = remember(motion, onClose) { { motion.dismiss(onClose) } }
    BackHandler(onBack = close)

    // Read once and used both as the visible heading and as the pane's accessibility title.
    val title = stringResource(R.string.services_title)

    // The root takes focus so ESC key events reach the preview handler.
    val focusRequester = remember { FocusRequester() }
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .focusable()
                .onPreviewKeyEvent { it.closeOnEscape(close) },
        contentAlignment = Alignment.TopStart,
    ) {
        // Scrim fades with the sheet motion; tapping it closes the sheet.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = motion.value }
                    .background(HamsafarTheme.colors.overlay)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = close,
                    ).testTag("services_backdrop"),
        )

        // These wrappers are built fresh on each recomposition. `onRetry` is passed through
        // unwrapped, so retrying leaves the sheet open instead of dismissing it.
        SheetFrame(
            title = title,
            state = state,
            motion = motion,
            onClose = close,
            onRetry = onRetry,
            onGoHome = { motion.dismiss(onGoHome) },
            onOpen = { tool -> motion.dismiss { onOpen(tool) } },
        )
    }

    // `LaunchedEffect(Unit)` runs once, after the first composition has attached `focusRequester`
    // to the root. Without this focus request, Escape presses would never reach
    // `onPreviewKeyEvent`.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

@Composable
private fun BoxScope.SheetFrame(
    title: String,
    state: ServicesUiState,
    motion: SheetMotion,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onGoHome: () -> Unit,
    onOpen: (TripTool) -> Unit,
) {
    // `BoxScope` is the receiver so that `align(BottomCenter)` can pin the panel to the bottom of
    // the parent. For example, with motion value 0.25 and a 400 px tall panel, it is shifted down
    // (1 − 0.25) × 400 = 300 px.
    Column(
        modifier =
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                // Slides the sheet down by its own height as the motion value drops to 0.
                .graphicsLayer { translationY = (1f - motion.value) * size.height }
                .clip(SheetShape)
                .background(HamsafarTheme.colors.surface)
                .navigationBarsPadding()
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 32.dp)
                .semantics { paneTitle = title }
                .testTag("services_sheet"),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // `tripName` is null whenever `data` is null, and then only the heading line is drawn.
        TitleRow(
            title = title,
            tripName = state.data?.tripName,
            onClose = onClose,
        )
        // The body is placed under the title with the column's 20 dp spacing between them.
        SheetBody(state, onRetry, onGoHome, onOpen)
    }
}

/** Title left, trip name under it, circular close button on the right. */
@Composable
private fun TitleRow(
    title: String,
    tripName: String?,
    onClose: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1 gives the text all remaining width, which keeps the close button at the right
        // edge even when the trip name is long.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = HamsafarType.sheetTitle,
                color = HamsafarTheme.colors.text,
            )
            tripName?.let {
                Text(
                    text = it,
                    style = HamsafarType.label,
                    color = HamsafarTheme.colors.muted,
                )
            }
        }
        CloseButton(onClose)
    }
}

/**
 * This is a 36 dp circular tap target that calls the shared `close` lambda passed in from
 * `ServicesSheet`.
 */
@Composable
private fun CloseButton(onClose: () -> Unit) {
    Box(
        modifier =
            Modifier
                .size(36.dp)
                .clip(CircleShape)
                .border(1.dp, HamsafarTheme.colors.border, CircleShape)
                .background(HamsafarTheme.colors.surface)
                .clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The content description gives screen readers a label for this otherwise icon-only
        // button.
        Icon(
            painter = painterResource(R.drawable.ic_hs_close),
            contentDescription = stringResource(R.string.services_close),
            modifier = Modifier.size(18.dp),
            tint = HamsafarTheme.colors.text,
        )
    }
}

@Composable
private fun SheetBody(
    state: ServicesUiState,
    onRetry: () -> Unit,
    onGoHome: () -> Unit,
    onOpen: (TripTool) -> Unit,
) {
    // Copying to a local `val` lets Kotlin smart-cast `data` to non-null for the `tripId` and
    // `counts` reads below.
    val data = state.data
    // Branches are checked top to bottom: loading beats error, and error beats data. For example,
    // with `loading` = true and `error` = true, only the loading state is shown.
    when {
        state.loading -> LoadingState(Modifier, false, true)
        // The error branch hides any previously loaded tools, even when `data` is still present.
        state.error -> ErrorNote(onRetry)
        // No trip yet: an empty state instead of the tool row.
        data == null || data.tripId == null -> EmptyServices(onGoHome)
        else -> ToolRow(data.counts, onOpen)
    }
}

@Composable
private fun ErrorNote(onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.services_error),
            color = HamsafarTheme.colors.danger,
        )
        // This only calls `onRetry`. Whatever it changes in `state` comes back through
        // recomposition.
        TextButton(onClick = onRetry) { Text(stringResource(R.string.services_retry)) }
    }
}

/**
 * Only the key-up of Escape closes the sheet and returns true, which consumes the event. The
 * key-down and all other keys return false, so they continue to the focused children.
 */
private fun KeyEvent.closeOnEscape(onClose: () -> Unit): Boolean =
    if (key == Key.Escape && type == KeyEventType.KeyUp) {
        onClose()
        true
    } else {
        false
    }
