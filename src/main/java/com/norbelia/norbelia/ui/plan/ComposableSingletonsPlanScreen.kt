/*
 * Holds one composable lambda that shows the localized retry string as Text inside a RowScope.
 */
package com.norbelia.norbelia.ui.plan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.norbelia.norbelia.R

/**
 * As an object property, every reference gets the same lambda instance.
 */
internal object `ComposableSingletons$PlanScreenKt` {

    /** 다시 시도 버튼의 라벨. */
    internal val `lambda$-2072874943`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.plan_retry))
    }
}
