/*
 * Renders the home screen's main column for whatever phase the home data reports, in three stacked
 * steps. First comes one state card picked by the home kind. Then an optional banner about old
 * debt. Then a set of follow-up actions that again depends on the kind. Every tap is passed up
 * through the callbacks in HomeActions, and the trip argument decides whether those callbacks get
 * a trip id or fall back to general screens.
 */
package com.norbelia.norbelia.ui.home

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
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.data.home.HomeData
import com.norbelia.norbelia.domain.HomeKind
import com.norbelia.norbelia.ui.common.Mascot
import com.norbelia.norbelia.ui.services.TripTool
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/** Main home body: the card for the current home state, an old-debt banner and the follow-up actions. */
@Composable
fun FocusBody(data: HomeData, trip: Trip?, actions: HomeActions) {
    // Shared 16dp side inset, so the state card and the banner line up with each other.
    val pad = Modifier.padding(horizontal = 16.dp)
    when (data.kind) {
        // These kinds need a trip; when trip is null this branch draws nothing and no card
        // appears.
        HomeKind.During, HomeKind.Countdown -> trip?.let {
            RoadCard(
                it,
                data.membersByTrip[it.id] ?: emptyList(),
                pad,
                data.planItems,
                actions.onMembers,
                actions.onOpenPlan,
            )
        }
        // The wrap-up card is built only from the home data, so it shows even when trip is null.
        HomeKind.WrapUp -> WrapUpCard(data, actions.onOpenExpenses, pad)
        HomeKind.Settled -> trip?.let {
            // The finish callback passes this trip's id, so the celebration closes for the trip
            // shown on the card.
            SettledCard(it.name, { actions.onFinishCelebration(trip.id) }, pad)
        }
        HomeKind.NextTrip -> NextTripCard(data, actions.onNewTrip, pad)
        // The first-trip kind draws no state card here.
        HomeKind.FirstTrip -> {}
    }

    // The banner is not tied to the kind. It gets a 14dp top gap only when a trip exists, so with
    // a null trip it sits flush at 0dp.
    data.banner?.let { banner ->
        OldDebtBanner(
            banner,
            { actions.onOpenTripExpenses(banner.id) },
            pad.padding(top = if (trip != null) 14.dp else 0.dp),
        )
    }

    // Second pass over the same kind, which places the follow-up actions below the card and the
    // banner.
    when (data.kind) {
        HomeKind.During, HomeKind.Countdown -> {
            QuickActions(
                actions.onNewExpense,
                actions.onNewPoll,
                actions.onOpenTool,
                Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp),
            )
            // The invite card appears only when the data carries an invite URL.
            data.inviteUrl?.let { url ->
                InviteCard(
                    url,
                    trip,
                    data.userName,
                    Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp),
                )
            }
            StatCards(
                data,
                {
                    // With a trip, the expense stat opens that trip's expenses; without one, it
                    // opens the general expenses screen.
                    if (trip != null) actions.onOpenTripExpenses(trip.id) else actions.onOpenExpenses()
                },
                {
                    // Polls follow the same fallback: the trip's own polls tool if a trip exists,
                    // otherwise the general polls tool.
                    if (trip != null) {
                        actions.onOpenTripTool(trip.id, TripTool.POLLS)
                    } else {
                        actions.onOpenTool(TripTool.POLLS)
                    }
                },
                Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp),
            )
        }
        // Only wrap-up gets its new-trip prompt here; every other kind adds nothing after the
        // banner.
        HomeKind.WrapUp -> WrapUpActions(actions)
        else -> {}
    }
}

@Composable
private fun NextTripCard(data: HomeData, onNewTrip: () -> Unit, modifier: Modifier = Modifier) {
    // With no last trip, an empty name is formatted into the body text.
    NewTripCard(
        title = stringResource(R.string.next_trip_title),
        body = stringResource(R.string.next_trip_body, data.lastTrip?.name ?: ""),
        onNewTrip = onNewTrip,
        modifier = modifier,
    )
}

/** Wrap-up prompt to start a new trip, with the mascot beside it. */
@Composable
private fun WrapUpActions(actions: HomeActions) {
    val c = HamsafarTheme.colors
    // Clip comes before background so the fill takes the card's rounded shape, and the border is
    // drawn with that same shape.
    Row(
        Modifier
            .padding(start = 16.dp, top = 14.dp, end = 16.dp)
            .fillMaxWidth()
            .clip(HamsafarShapes.card)
            .background(c.surface)
            .border(1.dp, c.border, HamsafarShapes.card)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Weight 1f lets the text column take all the width left over after the 84dp mascot and
        // the 16dp gap.
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.wrap_up_new_title), color = c.text, style = HamsafarType.section)
            Text(
                stringResource(R.string.wrap_up_new_body),
                color = c.muted,
                style = HamsafarType.caption,
                modifier = Modifier.padding(top = 2.dp),
            )
            // Clip is applied before clickable, so the touch feedback stays inside the control
            // shape; the test tag lets tests find this button.
            Row(
                Modifier
                    .padding(top = 10.dp)
                    .height(40.dp)
                    .clip(HamsafarShapes.control)
                    .background(c.primary)
                    .clickable(onClick = actions.onNewTrip)
                    .padding(horizontal = 16.dp)
                    .testTag("wrap_up_new_trip"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The icon has no content description because the button text next to it already
                // names the action.
                Icon(
                    painterResource(R.drawable.ic_hs_add),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = c.onPrimary,
                )
                Text(
                    stringResource(R.string.wrap_up_new_button),
                    color = c.onPrimary,
                    fontWeight = FontWeight.Bold,
                    style = HamsafarType.label,
                )
            }
        }
        Mascot(size = 84.dp)
    }
}
