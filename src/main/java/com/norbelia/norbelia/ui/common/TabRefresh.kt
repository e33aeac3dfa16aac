package com.norbelia.norbelia.ui.common

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Each tab defaults to a no-op, so callers pass only the refresh actions they have.
 */
class TabRefresh(
    val home: () -> Unit = {},
    val expenses: () -> Unit = {},
    val settings: () -> Unit = {},
)

/** The signed-in shell provides the tabs' refresh actions; outside it every refresh is a no-op. */
val LocalTabRefresh = staticCompositionLocalOf { TabRefresh() }
