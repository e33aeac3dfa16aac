/*
 * Holds one shared composable lambda that shows the localized retry label inside a row-scoped
 * slot, such as button content.
 */
package com.norbelia.norbelia.ui.packing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norbelia.norbelia.R

/**
 * As a val on an object, the lambda is created once, and every read returns that same instance.
 */
object `ComposableSingletons$PackingScreenKt` {
  // Content of the retry text button.
  internal val `lambda$507060109`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.plan_retry))
  }
}
