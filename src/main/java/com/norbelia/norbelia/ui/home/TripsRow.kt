/*
 * Renders the home screen's "my trips" block: a header row with a "see all" link, then a
 * horizontal lazy list of trip cards ending with a tile for starting a new trip. TripsSection
 * orders the trips with tripListOrder for the given day and works out three values for each card:
 * whether its id matches currentTripId, whether it has ended, and its open-debt count from the
 * map. TripCard splits each card into scene art on top and TripCardText below, which picks its
 * second line based on the ended flag. Nothing here holds state; every click is passed to a
 * callback supplied by the caller.
 */
package com.norbelia.norbelia.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.domain.formatDayRange
import com.norbelia.norbelia.domain.isEnded
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.domain.tripListOrder
import com.norbelia.norbelia.ui.common.dashedBorder
import com.norbelia.norbelia.ui.scene.TripSceneArt
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import com.norbelia.norbelia.ui.theme.sceneColors

import java.time.LocalDate
import java.util.UUID

/** "My trips" section: header + horizontal carousel. */
@Composable
fun TripsSection(
    trips: List<Trip>,
    currentTripId: UUID?,
    onSeeAll: () -> Unit,
    onNewTrip: () -> Unit,
    onEditTrip: (Trip) -> Unit,
    onPick: (UUID) -> Unit,
    today: LocalDate,
    openDebts: Map<UUID, Int>,
    modifier: Modifier = Modifier,
) {
    // Outer column stacks the header above the carousel with a fixed 12dp gap; the caller's
    // modifier is applied here.
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title takes weight 1f, so it absorbs the free width and pushes the "see all"
            // link to the far end of the row.
            Text(
                stringResource(R.string.home_my_trips),
                style = HamsafarType.section,
                color = HamsafarTheme.colors.text,
                modifier = Modifier.weight(1f),
            )
            Text(
                stringResource(R.string.home_see_all),
                style = HamsafarType.caption,
                fontWeight = FontWeight.Medium,
                color = HamsafarTheme.colors.primary,
                modifier = Modifier
                    .clickable(onClick = onSeeAll)
                    .testTag("see_all_trips"),
            )
        }
        // The 16dp content padding matches the header's horizontal padding, so the first card
        // lines up with the title.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Items are keyed by the trip id string so Compose keeps each card's identity when the
            // ordering for a new day moves it. A trip with no entry in openDebts passes null to
            // the card.
            items(tripListOrder(trips, today), key = { it.id.toString() }) { t ->
                TripCard(
                    t,
                    isCurrent = t.id == currentTripId,
                    ended = isEnded(t, today),
                    openDebts = openDebts[t.id],
                    onEdit = { onEditTrip(t) },
                    onPick = { onPick(t.id) },
                )
            }
            // The new-trip tile is added after the trips, so it is the last item and still appears
            // when the trip list is empty. Its key "new" cannot clash with a UUID string, which
            // always has 36 characters.
            item(key = "new") { NewTripTile(onNewTrip) }
        }
    }
}

/**
 * The tile is 132dp high, like a TripCard, so the row's items line up. The dashed border uses the
 * same 24dp radius as CardShape.
 */
@Composable
private fun NewTripTile(onClick: () -> Unit) {
    Column(
        Modifier
            .width(120.dp)
            .height(132.dp)
            .clip(CardShape)
            .dashedBorder(HamsafarTheme.colors.borderStrong, 24.dp)
            .clickable(onClick = onClick)
            .testTag("new_trip_tile"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(HamsafarTheme.colors.primaryTint),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painterResource(R.drawable.ic_hs_add),
                null,
                Modifier.size(20.dp),
                tint = HamsafarTheme.colors.primary,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.home_new_trip),
            style = HamsafarType.caption,
            fontWeight = FontWeight.Bold,
            color = HamsafarTheme.colors.primary,
        )
    }
}

/** One trip card: scene art (with an edit pencil while the trip is running) and the label column below. */
@Composable
private fun TripCard(
    trip: Trip,
    isCurrent: Boolean,
    ended: Boolean,
    openDebts: Int?,
    onEdit: () -> Unit,
    onPick: () -> Unit,
) {
    // Only the card whose id matched currentTripId gets the primary-coloured outline. All other
    // cards use the plain border colour.
    val border = if (isCurrent) HamsafarTheme.colors.primary else HamsafarTheme.colors.border
    // Height is fixed at 132dp. The 74dp scene box takes the top, leaving 58dp for the text column
    // below.
    Column(
        Modifier
            .width(170.dp)
            .height(132.dp)
            .clip(CardShape)
            .background(HamsafarTheme.colors.surface)
            .border(1.dp, border, CardShape)
            .clickable(onClick = onPick)
            .testTag("trip_card"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The art fills the box, and the edit pencil is drawn over it at the top end corner.
        Box(Modifier
            .fillMaxWidth()
            .height(74.dp), contentAlignment = Alignment.TopStart) {
            TripSceneArt(
                sceneOf(trip),
                Modifier
                    .fillMaxWidth()
                    .height(74.dp),
            )
            // Editing is offered only for trips that have not ended. The pencil's colours come
            // from the same scene's palette for the current dark or light mode, so it shows
            // against the art.
            if (!ended) {
                val scene = sceneColors(sceneOf(trip), HamsafarTheme.colors.isDark)
                EditPencil(trip.name, scene.chip, scene.onScene, onEdit, Modifier.align(Alignment.TopEnd))
            }
        }
        TripCardText(trip, isCurrent, ended, openDebts)
    }
}

@Composable
private fun TripCardText(
    trip: Trip,
    isCurrent: Boolean,
    ended: Boolean,
    openDebts: Int?,
) {
    Column(
        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            trip.name,
            style = HamsafarType.label,
            fontWeight = FontWeight.Bold,
            color = HamsafarTheme.colors.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Ended trips show the formatted date range, which shrinks with an ellipsis because of its
        // weight, next to a status chip that receives the open-debt count, which may be null.
        if (ended) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    formatDayRange(trip.startDate, trip.lengthDays),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                    color = HamsafarTheme.colors.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                TripStatusChip(openDebts)
            }
        } else {
            // Running trips show the day count in Persian digits and the localized word for days,
            // then either the current-trip label or the date range after a dot separator.
            Text(
                "${trip.lengthDays.toString().toPersianDigits()} ${stringResource(R.string.days_word)} · " +
                    dateOrCurrent(trip, isCurrent),
                style = MaterialTheme.typography.labelSmall,
                color = HamsafarTheme.colors.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * This is composable only because it reads a string resource. The current trip shows its label in
 * place of its dates.
 */
@Composable
private fun dateOrCurrent(trip: Trip, isCurrent: Boolean): String =
    if (isCurrent) stringResource(R.string.home_current_trip) else formatDayRange(trip.startDate, trip.lengthDays)

/**
 * The shape is shared by the clip and the border modifiers, so the outline follows the clipped
 * 24dp corners exactly.
 */
private val CardShape = RoundedCornerShape(24.dp)
