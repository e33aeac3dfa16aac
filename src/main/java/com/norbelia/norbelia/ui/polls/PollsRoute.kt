/*
 * Connects the trip's polls model to the polls screen: it collects the model's state, passes user
 * actions to the model's methods and keeps a set of folded poll ids. A realtime event collector
 * refreshes the polls, and it restarts whenever the trip id changes. A local flag shows the
 * create-poll sheet over the screen.
 */
package com.norbelia.norbelia.ui.polls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.norbelia.norbelia.data.realtime.RealtimeClient
import com.norbelia.norbelia.ui.common.PullRefresh
import com.norbelia.norbelia.ui.shell.LocalTripViewModels

private const val FOLDED_KEY = "folded"

@Composable
fun PollsRoute(
    realtime: RealtimeClient,
    onClose: () -> Unit,
    onBell: () -> Unit,
    onGoHome: () -> Unit,
) {
    val trip = LocalTripViewModels.current
    // With no trip view models or no polls model, nothing is drawn.
    val polls = trip?.polls ?: return
    val state by polls.state.collectAsState()
    var showCreate by remember { mutableStateOf(false) }

    // Folded poll ids are persisted in SharedPreferences so they survive restarts.
    val ctx = LocalContext.current
    val prefs = ctx.getSharedPreferences("polls", 0)
    var folded by remember {
        // toSet copies the set that preferences returned, so each fold builds a new set instead of
        // changing that one.
        mutableStateOf((prefs.getStringSet(FOLDED_KEY, emptySet()) ?: emptySet()).toSet())
    }

    // Refresh when a realtime "poll.*" event arrives for the current trip.
    val tripId = state.data?.tripId?.toString()
    // tripId is null until data loads, so keying on it restarts the collector with the real id.
    LaunchedEffect(tripId) {
        realtime.events.collect { e ->
            if (e.tripId == tripId && e.type.startsWith("poll.")) polls.refresh()
        }
    }

    PullRefresh(refreshing = state.refreshing, onRefresh = polls::reload) {
        // onCreate resets the create state before opening the sheet, so an earlier failure does
        // not show again.
        PollsScreen(
            state = state,
            onRetry = polls::load,
            onBell = onBell,
            onGoHome = onGoHome,
            onVote = polls::vote,
            onClosePoll = polls::close,
            onCreate = { polls.resetCreate(); showCreate = true },
            onClose = onClose,
            onAddToPlan = polls::addToPlan,
            onDismissNotice = polls::dismissNotice,
            folded = folded,
            onFolded = { id ->
                folded = folded + id.toString()
                prefs.edit().putStringSet(FOLDED_KEY, folded).apply()
            },
        )
    }

    if (showCreate) {
        // Submitting keeps the sheet open until create runs its completion lambda, and closing
        // also resets the create state.
        CreatePollSheet(
            creating = state.creating,
            failed = state.createFailed,
            onSubmit = { body -> polls.create(body) { showCreate = false } },
            onClose = { showCreate = false; polls.resetCreate() },
        )
    }
}
