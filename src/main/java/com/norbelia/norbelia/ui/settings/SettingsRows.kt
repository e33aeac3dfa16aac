/*
 * Builds the settings screen's dark-mode switch card and sign-out button from the app's theme
 * colors, shapes and type styles. SwitchList passes state.darkMode and the onDarkMode callback
 * through SwitchRow to HsToggle without keeping any state of its own. The shown code never changes
 * the checked value, so the caller must supply updated state after the callback. SignOutButton
 * only forwards taps to onSignOut.
 */
package com.norbelia.norbelia.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.common.HsToggle
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/**
 * Clip and border share HamsafarShapes.card, so the background and the 1dp outline follow the same
 * rounded outline.
 */
@Composable
internal fun SwitchList(
    state: SettingsUiState,
    onDarkMode: (Boolean) -> Unit,
) {
    val c = HamsafarTheme.colors
    // A single row, still wrapped in the surface card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.card)
            .background(c.surface)
            .border(1.dp, c.border, HamsafarShapes.card)
            .padding(horizontal = 20.dp),
    ) {
        // The test tag is applied to the whole row through SwitchRow's tag parameter, and no hint
        // is passed, so only the bold label line appears.
        SwitchRow(stringResource(R.string.settings_dark_mode), state.darkMode, onDarkMode, "settings_dark_mode")
    }
}

@Composable
internal fun SignOutButton(onSignOut: () -> Unit) {
    val c = HamsafarTheme.colors
    // The entire 48dp-high bordered shape is the click target, and spacedBy with
    // CenterHorizontally keeps the icon and label together in the middle with 8dp between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(HamsafarShapes.control)
            .background(c.surface)
            .border(1.5.dp, c.borderStrong, HamsafarShapes.control)
            .clickable(onClick = onSignOut)
            .testTag("settings_sign_out"),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_hs_logout),
            contentDescription = null, // Text carries the meaning
            tint = c.text,
            modifier = Modifier.size(20.dp),
        )
        Text(stringResource(R.string.settings_sign_out), color = c.text, style = HamsafarType.body, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SwitchRow(
    label: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    tag: String,
    hint: String? = null,
) {
    // Label (and optional hint) on the left, custom toggle on the right.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp).testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width left after the toggle is measured, so long
        // labels wrap instead of pushing the toggle out of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(label, color = HamsafarTheme.colors.text, style = HamsafarType.body, fontWeight = FontWeight.Bold)
            // With a null hint, neither the caption nor its 2dp top gap is added.
            if (hint != null) Text(hint, color = HamsafarTheme.colors.muted, style = HamsafarType.caption, modifier = Modifier.padding(top = 2.dp))
        }
        HsToggle(checked = checked, onChange = onChange)
    }
}
