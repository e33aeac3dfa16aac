/*
 * Supplies a reusable composable that shows the localized go-home label in bold.
 */
package com.norbelia.norbelia.ui.services

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.norbelia.norbelia.R

/**
 * The RowScope receiver fits the content slot of Material3 buttons, where this is meant to be
 * passed.
 */
internal val goHomeButtonContent: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.services_go_home), fontWeight = FontWeight.Bold)
}
