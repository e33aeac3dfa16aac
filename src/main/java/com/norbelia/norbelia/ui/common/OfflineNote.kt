package com.norbelia.norbelia.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/** Whether the device is online; the signed-in shell provides it, and outside it the app counts as online. */
val LocalOnline = compositionLocalOf { true }

/** A small pill telling the user the app is offline. */
@Composable
fun OfflineNote(visible: Boolean, modifier: Modifier = Modifier) {
    val colors = HamsafarTheme.colors
    AnimatedVisibility(visible, modifier, enter = fadeIn(), exit = fadeOut()) {
        Text(
            stringResource(R.string.offline_note),
            color = colors.text,
            style = HamsafarType.label,
            modifier = Modifier
                .background(colors.warningTint, HamsafarShapes.pill)
                .padding(horizontal = 14.dp, vertical = 6.dp)
                .testTag("offline_note"),
        )
    }
}
