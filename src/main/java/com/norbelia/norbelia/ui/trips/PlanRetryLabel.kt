package com.norbelia.norbelia.ui.trips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.norbelia.norbelia.R

/** The retry button's label. */
internal val planRetryLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.plan_retry))
}
