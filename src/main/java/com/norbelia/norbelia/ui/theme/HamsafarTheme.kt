package com.norbelia.norbelia.ui.theme

import androidx.compose.runtime.Composable

/**
 * Accessor so screens read the resolved palette via `HamsafarTheme.colors`.
 */
object HamsafarTheme {
    val colors: HamsafarColors
        /**
         * Composable getter because it reads a CompositionLocal; call only during composition.
         */
        @Composable get() = LocalHamsafarColors.current
}
