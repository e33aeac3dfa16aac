/*
 * Builds the home tab in Compose from a HomeUiState. HomeScreen chooses between a loading
 * skeleton, an error with retry, and HomeContent. HomeContent picks the trip to focus: a trip
 * being switched to, otherwise the current one. It then lays out a header, a body and the trips
 * list. Each header composition derives its palette from the trip's scene and the local time of
 * day, and all user actions go out through HomeActions callbacks.
 */
package com.norbelia.norbelia.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.data.home.HomeData
import com.norbelia.norbelia.domain.HomeKind
import com.norbelia.norbelia.domain.formatDayRange
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.LoadingState
import com.norbelia.norbelia.ui.common.bottomBarClearance
import com.norbelia.norbelia.ui.scene.TripSceneArt
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.SkyTime
import com.norbelia.norbelia.ui.theme.TripScene
import com.norbelia.norbelia.ui.theme.greetingFor
import com.norbelia.norbelia.ui.theme.sceneColors
import com.norbelia.norbelia.ui.theme.skyTime
import java.time.LocalTime
import java.util.UUID

/** How much of the bottom-bar clearance the first-trip empty state gives back. */
private const val EMPTY_BAR_GAP_DP = 26

/** Height of the header's scene art, and the minimum top padding of the header content. */
private const val HEADER_HEIGHT_DP = 292
/**
 * With the values above, the header box is 292 - 60 = 232dp tall, so the 292dp scene art overhangs
 * it by 60dp.
 */
private const val HEADER_TOP_DP = 48

/** Height of the header box; the scene art runs past its bottom edge. */
private const val ROAD_TOP_DP = HEADER_HEIGHT_DP - 60

/**
 * The home tab.
 *
 * - while the data loads it draws the [LoadingState] skeleton;
 * - on a fetch failure it shows a retry state;
 * - otherwise it renders the home for the loaded [HomeData], with [HomeUiState.switchingTo]
 *   passed on so a trip switch shows a skeleton in place.
 */
@Composable
fun HomeScreen(
    state: HomeUiState,
    onRetry: () -> Unit,
    actions: HomeActions = HomeActions(),
    modifier: Modifier = Modifier,
) {
    val data = state.data
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(HamsafarTheme.colors.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // Order matters: loading is checked first, so it wins over a set error. When none of the
        // three branches match, only the themed background is drawn.
        when {
            state.loading -> LoadingState(modifier = Modifier.align(Alignment.Center))
            state.error != null -> ErrorState(state.error, onRetry)
            data != null -> HomeContent(data, state.switchingTo, actions)
        }
    }
}

/**
 * The real home body. While [switchingTo] is set, the header stays and the body is swapped for
 * a skeleton.
 */
@Composable
private fun HomeContent(data: HomeData, switchingTo: UUID?, actions: HomeActions) {
    val dark = HamsafarTheme.colors.isDark
    // The switch target is looked up among the active trips. An id that is not in that list gives
    // null, and the header then falls back to the current trip while the skeleton still shows.
    val target = switchingTo?.let { id -> data.activeTrips.find { it.id == id } }
    val current = target ?: data.currentTrip
    // Only WrapUp and Settled count as ended. An ended trip gets the ended label in its chip and
    // no edit button.
    val ended = data.kind == HomeKind.WrapUp || data.kind == HomeKind.Settled

    // The first-trip layout does not scroll. The new-trip card takes all remaining height through
    // weight(1f), and 26dp of the bottom-bar clearance is given back. The early return keeps the
    // normal layout below from also being composed.
    if (data.kind == HomeKind.FirstTrip) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = bottomBarClearance() - EMPTY_BAR_GAP_DP.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // No trip and no edit callback are passed, so the header shows the greeting without a
            // name, the user's name as the title, no chip and only the bell.
            HomeHeader(data, null, false, dark, actions.onBell, null)
            NewTripCard(
                title = stringResource(R.string.home_empty_title),
                body = stringResource(R.string.home_empty_body),
                onNewTrip = actions.onNewTrip,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp, top = 12.dp, end = 16.dp),
            )
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            // the bottom nav floats over the content, so leave room for it
            .padding(bottom = bottomBarClearance()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Null when there is no trip or the trip has ended, and that makes onEdit null below,
        // which hides the edit button in TopRow.
        val editable = current?.takeUnless { ended }
        HomeHeader(
            data = data,
            trip = current,
            ended = ended,
            dark = dark,
            onBell = actions.onBell,
            onEdit = editable?.let { trip -> { actions.onEditTrip(trip) } },
        )
        if (switchingTo != null) {
            SwitchingSkeleton()
        } else {
            FocusBody(data, current, actions)
        }
        // The trips list stays visible during a switch and already receives the target's id as the
        // current one.
        TripsSection(
            trips = data.activeTrips,
            currentTripId = current?.id,
            onSeeAll = actions.onSeeAllTrips,
            onNewTrip = actions.onNewTrip,
            onEditTrip = actions.onEditTrip,
            onPick = actions.onPickTrip,
            today = data.today,
            openDebts = data.openDebts,
            modifier = Modifier.padding(top = 20.dp),
        )
    }
}

/**
 * The home header: the trip's scene, a greeting, the trip name as the large title (with no trip,
 * the user's name, or the app name when that is blank), and the destination + who's-in chip.
 */
@Composable
private fun HomeHeader(
    data: HomeData,
    trip: Trip?,
    ended: Boolean,
    dark: Boolean,
    onBell: () -> Unit,
    onEdit: (() -> Unit)?,
) {
    val scene = sceneOf(trip)
    // The time is read on each composition and is not remembered. The greeting and the night
    // palette only change when the header recomposes.
    val now = LocalTime.now()
    val sky = skyTime(now.hour, now.minute)
    // Night forces the dark scene colors even when the app theme is light.
    val colors = sceneColors(scene, dark || sky == SkyTime.Night)
    // The header content starts below the status bar, but never less than 48dp from the top. For
    // example, a 24dp status bar gives a 48dp top, and a 56dp bar gives 56dp.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(ROAD_TOP_DP.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The scene sits behind the header content and is taller than this box.
        TripSceneArt(scene, Modifier
            .fillMaxWidth().requiredHeight(HEADER_HEIGHT_DP.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 20.dp,
                    top = statusTop.coerceAtLeast(HEADER_TOP_DP.dp),
                    end = 20.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty trip name is passed when there is no trip. The edit button is hidden in
            // that case anyway, because onEdit is null.
            TopRow(onBell, onEdit, trip?.name.orEmpty(), colors.onScene, colors.chip)
            Spacer(Modifier.height(18.dp))
            val greeting = greetingFor(sky)
            // With no trip the title below already shows the user's name.
            val lead = if (trip != null) "$greeting، ${data.userName}" else "$greeting،"
            Text(
                lead,
                color = colors.onScene.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(2.dp))
            // Title order: the trip name, else the user's name, else the app name when the user's
            // name is blank.
            Text(
                text = trip?.name ?: data.userName.ifBlank { stringResource(R.string.app_name) },
                modifier = Modifier
                    .semantics { heading() }
                    .testTag("home_title"),
                color = colors.onScene,
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.ExtraBold,
            )
            if (trip != null) {
                Spacer(Modifier.height(10.dp))
                DestinationChip(
                    trip = trip,
                    ended = ended,
                    members = data.membersByTrip[trip.id].orEmpty().size,
                    ink = colors.onScene,
                    chip = colors.chip,
                )
            }
        }
    }
}

@Composable
private fun TopRow(
    onBell: () -> Unit,
    onEdit: (() -> Unit)?,
    tripName: String,
    ink: Color,
    chip: Color,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The weighted spacer takes all free width, which pushes the edit and bell buttons to the
        // row's end, with the edit button placed before the bell.
        Spacer(Modifier.weight(1f))
        if (onEdit != null) {
            HeaderButton(
                R.drawable.ic_hs_edit,
                stringResource(R.string.trip_edit_label, tripName),
                "home_edit_trip",
                20.dp,
                onEdit,
                ink,
                chip,
            )
        }
        HeaderButton(
            R.drawable.ic_hs_bell,
            stringResource(R.string.header_notifications),
            "bell_button",
            22.dp,
            onBell,
            ink,
            chip,
        )
    }
}

/**
 * A 44dp circular icon button. Clipping comes before background and clickable, so both the fill
 * and the click ripple keep the circle. The label becomes the icon's content description.
 */
@Composable
@Suppress("LongParameterList")
private fun HeaderButton(
    icon: Int,
    label: String,
    tag: String,
    iconSize: Dp,
    onClick: () -> Unit,
    ink: Color,
    chip: Color,
) = Box(
    modifier = Modifier
        .size(44.dp)
        .clip(CircleShape)
        .background(chip)
        .clickable(onClick = onClick)
        .testTag(tag),
    contentAlignment = Alignment.Center,
) {
    Icon(painterResource(icon), label, Modifier.size(iconSize), ink)
}

/** The trip's day range with the member count (or the ended label), and a location pin. */
@Composable
private fun DestinationChip(trip: Trip, ended: Boolean, members: Int, ink: Color, chip: Color) {
    // RoundedCornerShape(50) means 50 percent corners, so the chip is drawn as a pill at any
    // width.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(chip)
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("home_destination"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val days = trip.startDate.formatDayRange(trip.lengthDays)
        // The ended label replaces the member count. Otherwise the count is rendered in Persian
        // digits and followed by the people label.
        val who = if (ended) stringResource(R.string.home_ended)
                  else "${members.toString().toPersianDigits()} ${stringResource(R.string.road_people)}"
        Text("$days · $who", color = ink, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.width(6.dp))
        // A null content description marks the pin as decorative to accessibility services.
        Icon(painterResource(R.drawable.ic_hs_pin), null, Modifier.size(13.dp), ink)
    }
}

@Composable
private fun ErrorState(kind: HomeError, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only NETWORK gets the network message. Every other HomeError kind shows the server
        // message.
        val msg = if (kind == HomeError.NETWORK) R.string.login_error_network
                  else R.string.login_error_server
        Text(stringResource(msg), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Because padding comes after clickable, the 8dp padding lies inside the tappable area and
        // enlarges the retry target.
        Text(
            text = stringResource(R.string.home_retry),
            modifier = Modifier
                .clickable(onClick = onRetry)
                .padding(8.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** The scene to paint behind the greeting: the trip's, or Sea when there is no trip or no known scene. */
fun sceneOf(trip: Trip?): TripScene = when (trip?.scene) {
    // Each of the four known scenes maps to its TripScene. A null trip gives a null scene and
    // falls to the else branch.
    Trip.Scene.desert -> TripScene.Desert
    Trip.Scene.forest -> TripScene.Forest
    Trip.Scene.mountain -> TripScene.Mountain
    Trip.Scene.city -> TripScene.City
    else -> TripScene.Sea
}
