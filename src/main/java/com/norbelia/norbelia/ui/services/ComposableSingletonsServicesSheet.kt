/*
 * Supplies a reusable composable that shows the localized retry label.
 */
package com.norbelia.norbelia.ui.services

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.norbelia.norbelia.R

/**
 * As a top-level value, this lambda is created once and shared by every caller.
 */
internal val retryButtonContent: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.services_retry))
}
