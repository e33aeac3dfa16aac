/*
 * Shows the empty state for when there is no trip to display: a fixed title from string resources,
 * a message the caller supplies, and a button that calls onGoHome. NoTripState wraps NoTripContent
 * in a full-width card whose height comes from emptyStateHeight(). The card gets a rounded
 * background and a border. NoTripContent can also be used on its own with whatever modifier the
 * caller gives it.
 */
package com.norbelia.norbelia.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

@Composable
fun NoTripState(
    message: String,
    onGoHome: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, so its own sizing or padding sits outside the card.
    // Clip comes before background, so the fill is cut to the card shape. The border uses the same
    // shape, so the outline follows the rounded corners.
    NoTripContent(
        message = message,
        onGoHome = onGoHome,
        modifier = modifier
            .fillMaxWidth()
            .height(emptyStateHeight())
            .clip(HamsafarShapes.card)
            .background(HamsafarTheme.colors.surface2)
            .border(1.dp, HamsafarTheme.colors.border, HamsafarShapes.card),
    )
}

@Composable
fun NoTripContent(
    message: String,
    onGoHome: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 24dp padding is added after the incoming modifier, so it falls inside any card
    // background and border. With spacedBy and CenterVertically, the children keep 12dp gaps and
    // are centred as a group within a fixed height.
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.no_trip_title),
            color = HamsafarTheme.colors.text,
            textAlign = TextAlign.Center,
            style = HamsafarType.title,
        )
        Text(
            text = message,
            color = HamsafarTheme.colors.muted,
            textAlign = TextAlign.Center,
            style = HamsafarType.body.copy(lineHeight = 24.sp),
        )
        // The top padding comes before height, so the box is 52dp tall and only 44dp of it is
        // coloured and clickable. That puts the button 20dp below the message (12dp spacing plus
        // 8dp). Clip precedes background and clickable, so the fill and the press ripple stay
        // inside the control shape.
        Column(
            modifier = Modifier
                .padding(top = 8.dp)
                .height(44.dp)
                .clip(HamsafarShapes.control)
                .background(HamsafarTheme.colors.primary)
                .clickable(onClick = onGoHome)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = stringResource(R.string.no_trip_action),
                color = HamsafarTheme.colors.onPrimary,
                fontWeight = FontWeight.Bold,
                style = HamsafarType.body,
            )
        }
    }
}
