/*
 * Draws a pill-shaped switch whose track colour and knob side both follow checked; taps only call
 * onChange, so the caller must feed the new value back in for anything to move.
 */
package com.norbelia.norbelia.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.ui.theme.HamsafarTheme

/** A Hamsafar pill-style switch; the knob sits at the end when checked. */
@Composable
fun HsToggle(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before the background so the fill takes the round shape, and the Switch role
    // lets accessibility services report it as a switch.
    Box(
        modifier = modifier
            .size(width = 50.dp, height = 30.dp)
            .clip(CircleShape)
            .background(if (checked) HamsafarTheme.colors.primary else HamsafarTheme.colors.borderStrong)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // With 3dp padding each side, the knob takes 30dp of the 50dp track, leaving 20dp of
        // travel; vertically, 24dp plus 3dp above and below fills the 30dp height.
        Box(
            Modifier
                .padding(horizontal = 3.dp)
                .size(24.dp)
                .clip(CircleShape)
                .background(HamsafarTheme.colors.surface),
        )
    }
}
