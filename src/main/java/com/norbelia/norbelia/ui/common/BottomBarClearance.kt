package com.norbelia.norbelia.ui.common

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Bottom padding for scrollables that sit behind the bottom bar — keeps
 * the last row scrollable above it.
 */
@Composable
fun bottomBarClearance(): Dp {
    val clearance = 128.dp
    // The navigation bar inset is added on top of the fixed clearance.
    val navigationInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // For example, a 48dp navigation bar inset gives 176dp in total, and with no inset the result
    // is the fixed 128dp.
    return clearance + navigationInset
}
