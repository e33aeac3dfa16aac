/*
 * Draws a round, tappable edit button for a trip, with an icon whose spoken label names that trip,
 * and hands taps to the caller's callback.
 */
package com.norbelia.norbelia.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R

/**
 * The edit-trip entry point. A 36dp chip-fill circle carrying the edit
 * glyph; the whole circle is the touch target.
 */
@Composable
fun EditPencil(
    name: String,
    chip: Color,
    ink: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters here: padding comes first, so the 6dp margin lies outside the circle
    // and the footprint is 36 + 2×6 = 48dp. Clip comes before background and clickable, so both
    // the fill and the press ripple stay inside the circle, and the padding margin does not
    // respond to taps.
    Box(
        modifier = modifier
            .padding(6.dp)
            .size(36.dp)
            .clip(CircleShape)
            .background(chip)
            .clickable(onClick = onClick)
            .testTag("trip_edit"),
        contentAlignment = Alignment.Center,
    ) {
        // The label resource is formatted with the trip name, so each trip's button is announced
        // distinctly.
        Icon(
            painter = painterResource(R.drawable.ic_hs_edit),
            contentDescription = stringResource(R.string.trip_edit_label, name),
            modifier = Modifier.size(16.dp),
            tint = ink,
        )
    }
}
