package com.norbelia.norbelia.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import kotlinx.coroutines.delay

// How long a toast stays before it dismisses itself.
private const val TOAST_MS = 3000L

/**
 * A short notice over the content, above the bottom bar, with an optional bold [actionLabel].
 * It dismisses itself after a few seconds, or on a tap.
 */
@Composable
fun BoxScope.HsToast(
    message: String,
    onDismiss: () -> Unit,
    actionLabel: String? = null,
) {
    val colors = HamsafarTheme.colors
    // Keyed on the text, so a new toast restarts the timer.
    LaunchedEffect(message, actionLabel) {
        delay(TOAST_MS)
        onDismiss()
    }
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(start = 16.dp, end = 16.dp, bottom = bottomBarClearance())
            .background(colors.text, HamsafarShapes.control)
            .clickable(onClick = onDismiss)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("toast"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(message, color = colors.bg, style = HamsafarType.body)
        if (actionLabel != null) {
            Text(
                actionLabel,
                color = colors.bg,
                style = HamsafarType.body,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
    }
}
