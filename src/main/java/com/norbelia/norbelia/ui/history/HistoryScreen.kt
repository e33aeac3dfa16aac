/*
 * Draws the trip history screen in Compose: a header, then one of three bodies: a loading
 * indicator, an error message with a retry button, or a card that lists the trips in
 * HistoryUiState.data. HistoryScreen picks the body. HistoryCard walks the trips and decides for
 * each one whether a reopen button is allowed. HistoryRow lays out one trip. It puts a clickable
 * area above an optional reopen button, and RecapFooter and MemberFaces fill in the recap counts
 * and avatars. Taps go back up as the trip's UUID through onOpen and onReopen, and state.busy dims
 * every reopen button at once.
 */
package com.norbelia.norbelia.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.data.history.TripRecap
import com.norbelia.norbelia.domain.formatDayRange
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.LoadingState
import com.norbelia.norbelia.ui.common.MemberAvatar
import com.norbelia.norbelia.ui.common.ScreenHeader
import com.norbelia.norbelia.ui.common.bottomBarClearance
import com.norbelia.norbelia.ui.home.TripStatusChip
import com.norbelia.norbelia.ui.home.sceneOf
import com.norbelia.norbelia.ui.scene.TripSceneArt
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

import java.util.UUID

/**
 * Used by both the outer card and each row, so the clip and the border outline follow the same
 * corners.
 */
private val CardShape = HamsafarShapes.card
/**
 * Caps the avatars drawn for each recap. With seven members only the first four appear, and
 * nothing shows how many were left out.
 */
private const val MAX_FACES = 4

/**
 * Trips that have ended or were archived: a list with a per-trip recap and a
 * reopen action for archived trips the user owns.
 */
@Composable
fun HistoryScreen(
    state: HistoryUiState,
    onRetry: () -> Unit,
    onBell: () -> Unit,
    onReopen: (UUID) -> Unit,
    // Opens a trip when its row is tapped.
    onOpen: (UUID) -> Unit = {},
) {
    val c = HamsafarTheme.colors

    // The header and the list scroll together. The bottom padding sits after verticalScroll, so it
    // adds space below the last row inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
            .verticalScroll(rememberScrollState())
            .padding(bottom = bottomBarClearance()),
    ) {
        ScreenHeader(title = stringResource(R.string.history_title), onBell = onBell)

        // Reading data into a local lets the null check in the when below smart-cast it.
        val content = state.data
        // Branch order matters: loading beats error, and error beats data, so existing data is
        // hidden while either flag is set. If both flags are false and data is null, nothing
        // appears below the header.
        when {
            state.loading -> LoadingState()
            state.error -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(R.string.history_error),
                        color = c.text,
                    )
                    // The button only reports the tap through onRetry; reloading is left to the
                    // caller.
                    TextButton(onClick = onRetry) {
                        Text(
                            text = stringResource(R.string.history_retry),
                            color = c.primary,
                            style = HamsafarType.label,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            content != null -> {
                HistoryCard(
                    trips = content.trips,
                    currentUserId = content.currentUserId,
                    archivedIds = content.archivedIds,
                    state = state,
                    onOpen = onOpen,
                    onReopen = onReopen,
                )
            }
        }
    }
}

@Composable
private fun HistoryCard(
    trips: List<Trip>,
    currentUserId: UUID,
    archivedIds: Set<UUID>,
    state: HistoryUiState,
    onOpen: (UUID) -> Unit,
    onReopen: (UUID) -> Unit,
) {
    val c = HamsafarTheme.colors

    Column(
        modifier = Modifier
            .padding(start = 16.dp, top = 12.dp, end = 16.dp)
            .fillMaxWidth()
            .clip(CardShape)
            .background(c.surface)
            .border(1.dp, c.border, CardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.history_section),
            color = c.text,
            style = HamsafarType.section,
        )
        Text(
            text = stringResource(R.string.history_hint),
            color = c.muted,
            style = HamsafarType.caption.copy(lineHeight = 20.sp),
        )

        // The reopen failure message appears at the top of the card, and the trip rows still
        // render below it.
        if (state.reopenFailed) {
            Text(
                text = stringResource(R.string.history_failed),
                color = c.danger,
                style = HamsafarType.label,
            )
        }

        // When the list is empty, only this message shows, since the forEach below then draws no
        // rows.
        if (trips.isEmpty()) {
            Text(
                text = stringResource(R.string.history_empty),
                color = c.muted,
                style = HamsafarType.body,
                modifier = Modifier.testTag("history_empty"),
            )
        }

        trips.forEach { trip ->
            val recap = state.data?.recaps?.get(trip.id)
            // Both conditions must hold. An archived trip owned by another user gets no button,
            // and neither does the user's own trip whose id is not in archivedIds.
            val canReopen = trip.id in archivedIds && trip.ownerId == currentUserId
            HistoryRow(
                trip = trip,
                recap = recap,
                canReopen = canReopen,
                busy = state.busy,
                onOpen = { onOpen(trip.id) },
                onReopen = { onReopen(trip.id) },
            )
        }
    }
}

/**
 * One trip: scene art, name, destination + date range + day count, a status
 * chip, then a recap footer and, for the owner of an archived trip, a reopen
 * action.
 */
@Composable
private fun HistoryRow(
    trip: Trip,
    recap: TripRecap?,
    canReopen: Boolean,
    busy: Boolean,
    onOpen: () -> Unit,
    onReopen: () -> Unit,
) {
    val c = HamsafarTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(c.bg)
            .border(1.dp, c.border, CardShape)
            .testTag("history_row"),
    ) {
        // The whole row (art + header + recap) opens the trip; the reopen
        // button below stays a separate tap target.
        Column(modifier = Modifier.clickable { onOpen() }) {
        TripSceneArt(
            scene = sceneOf(trip),
            modifier = Modifier
                .fillMaxWidth()
                .height(74.dp),
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = trip.name,
                    color = c.text,
                    style = HamsafarType.base,
                    fontWeight = FontWeight.Bold,
                )
                // The meta line fills three placeholders: destination, the formatted day range,
                // and the day count in Persian digits. For example, lengthDays 5 becomes "۵".
                Text(
                    text = stringResource(
                        R.string.history_row_meta,
                        trip.destination,
                        formatDayRange(trip.startDate, trip.lengthDays),
                        trip.lengthDays.toString().toPersianDigits(),
                    ),
                    modifier = Modifier.padding(top = 2.dp),
                    color = c.muted,
                    style = HamsafarType.pill,
                )
            }
            // The chip gets the recap's openDebts, or null when the trip has no recap.
            TripStatusChip(recap?.openDebts)
        }

        // Recap footer: counts, then the member faces at the end.
        if (recap != null) {
            RecapFooter(recap)
        }
        }

        if (canReopen) {
            // busy comes from the shared screen state, so while it is true every visible reopen
            // button is disabled together.
            ReopenButton(tripName = trip.name, enabled = !busy, onClick = onReopen)
        }
    }
}

/** Top divider, then the expense/poll/plan counts and the member faces at the end. */
@Composable
private fun RecapFooter(recap: TripRecap) {
    val c = HamsafarTheme.colors
    Column {
        HorizontalDivider(color = c.border)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the counts take the remaining width, which pushes the face cluster
            // to the row's end.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair holds a string resource and a count. The count is converted to Persian
                // digits and put into that label's placeholder, so two polls renders the poll
                // label with "۲".
                listOf(
                    R.string.history_count_expenses to recap.expenseCount,
                    R.string.history_count_polls to recap.polls.size,
                    R.string.history_count_plan to recap.planItems.size,
                ).forEach { (label, count) ->
                    Text(
                        text = stringResource(label, count.toString().toPersianDigits()),
                        color = c.muted,
                        style = HamsafarType.pill,
                    )
                }
            }

            MemberFaces(recap.members)
        }
    }
}

/** Overlapped avatar cluster (first four members). */
@Composable
private fun MemberFaces(members: List<Member>) {
    val c = HamsafarTheme.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy((-(8)).dp),
        verticalAlignment = Alignment.Top,
    ) {
        members.take(MAX_FACES).forEachIndexed { index, member ->
            val name = member.username?.takeIf { it.isNotBlank() } ?: member.displayName
            MemberAvatar(
                uploadId = member.avatarUploadId,
                initial = name.trim().take(1).ifEmpty { "،" },
                colorIndex = index,
                size = 28.dp,
                ring = true,
            )
        }
    }
}

/** Reopen action for an archived trip. */
@Composable
private fun ReopenButton(tripName: String, enabled: Boolean, onClick: () -> Unit) {
    val c = HamsafarTheme.colors
    Row(
        modifier = Modifier
            .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
            .fillMaxWidth()
            .height(40.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(HamsafarShapes.control)
            .background(c.primaryTint)
            .clickable(enabled = enabled) { onClick() }
            .testTag("history_reopen"),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_hs_edit), // reopen/unarchive glyph
            contentDescription = stringResource(R.string.history_reopen_label, tripName),
            modifier = Modifier.size(16.dp),
            tint = c.primary,
        )
        Text(
            text = stringResource(R.string.history_reopen),
            color = c.primary,
            style = HamsafarType.label,
            fontWeight = FontWeight.Bold,
        )
    }
}
