package com.norbelia.norbelia.ui.common

/**
 * Each tab defaults to a no-op, so callers pass only the refresh actions they have.
 */
class TabRefresh(
    val home: () -> Unit = {},
    val expenses: () -> Unit = {},
    val settings: () -> Unit = {},
)
