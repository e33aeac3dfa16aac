/*
 * Holds one composable lambda, run with a RowScope receiver, that shows the plan_retry string
 * resource as text; being an object property, it is created once and reused.
 */
package com.norbelia.norbelia.ui.polls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.norbelia.norbelia.R

object `ComposableSingletons$PollsScreenKt` {
    /** Label of the retry text button. */
    internal val `lambda$806722082`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.plan_retry))
    }
}
