package com.norbelia.norbelia.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import com.norbelia.norbelia.ui.common.LocalSheetCount
import com.norbelia.norbelia.ui.common.SheetCount

/**
 * The trip chrome: the screen content with the bottom bar over it. The shell provides the
 * [SheetCount] that open sheets report to, and uses that same count to hide the bar behind
 * sheets: it fades out as a sheet covers the content and is left out once a sheet covers it fully.
 */
@androidx.compose.runtime.Composable
fun MainShell(
    selected: MainTab,
    onSelect: (MainTab) -> Unit,
    onServices: () -> Unit,
    chatUnread: Boolean = false,
    content: @androidx.compose.runtime.Composable () -> Unit,
) {
    // Remembered so sheets below keep reporting to one count across recompositions.
    val sheets = androidx.compose.runtime.remember { SheetCount() }
    // A bottom inset above zero means the keyboard is showing. Reading it here recomposes the
    // shell as the inset changes.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    CompositionLocalProvider(LocalSheetCount provides sheets) {
        Box(Modifier.fillMaxSize()) {
            // Drawn first so the bar, added after it in the Box, sits on top.
            content()
            // Hidden outright with the keyboard up.
            if (!imeVisible && (sheets.open == 0 || sheets.cover < 1f)) {
                // Alpha follows sheet cover: cover 0.25 gives alpha 0.75. With no sheet open the
                // bar stays shown whatever cover holds.
                BottomBar(
                    selected, onSelect, onServices, chatUnread,
                    Modifier.align(Alignment.BottomCenter)
                        .graphicsLayer { alpha = 1f - sheets.cover },
                )
            }
        }
    }
}
