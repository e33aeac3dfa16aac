/*
 * Provides a shared composable label that shows the localized retry text.
 */
package com.norbelia.norbelia.ui.expenses

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norbelia.norbelia.R

/**
 * The RowScope receiver lets this fill row-shaped content slots, such as a Material Button's.
 */
val retryLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.expenses_retry))
}
