/*
 * Renders a trip's polls from a PollsUiState and passes every user action out through
 * caller-supplied callbacks. PollsScreen chooses between the loading, error, content and no-trip
 * states. Its only local state is the id of the poll awaiting close confirmation. Open poll cards
 * only record that id through requestClose, and the screen's onClosePoll runs only from the
 * confirm button of the resulting ConfirmDialog. PollsContent splits the polls into open and
 * decided sections by isClosed, and the header create button appears only when at least one poll
 * exists, since the empty card carries its own create pill.
 */
package com.norbelia.norbelia.ui.polls

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.polls.PollsData
import com.norbelia.norbelia.data.polls.isClosed
import com.norbelia.norbelia.ui.common.ConfirmDialog
import com.norbelia.norbelia.ui.common.HsToast
import com.norbelia.norbelia.ui.common.LoadingState
import com.norbelia.norbelia.ui.common.Mascot
import com.norbelia.norbelia.ui.common.NoTripState
import com.norbelia.norbelia.ui.common.ScreenHeader
import com.norbelia.norbelia.ui.common.bottomBarClearance
import com.norbelia.norbelia.ui.common.emptyStateHeight
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import java.util.UUID

/**
 * Polls screen: the trip's open and decided polls, voting, the confirmed
 * close and the create entry.
 *
 * Pure: every effect is a callback.
 */
@Composable
fun PollsScreen(
    state: PollsUiState,
    onRetry: () -> Unit,
    onBell: () -> Unit,
    onGoHome: () -> Unit,
    onVote: (pollId: UUID, optionIds: List<UUID>) -> Unit,
    onClosePoll: (pollId: UUID) -> Unit,
    onCreate: () -> Unit,
    onClose: () -> Unit,
    onAddToPlan: (pollId: UUID, label: String) -> Unit = { _, _ -> },
    onDismissNotice: () -> Unit = {},
    folded: Set<String> = emptySet(),
    onFolded: (pollId: UUID) -> Unit = {},
) {
    // System back is routed to onClose for as long as this screen is in composition.
    BackHandler(onBack = onClose)

    // The poll awaiting close confirmation, if any.
    var showCloseConfirm by remember { mutableStateOf<UUID?>(null) }
    // Remembered so the same lambda instance reaches PollsContent on every recomposition; it only
    // records the id and never closes anything itself.
    val requestClose: (UUID) -> Unit = remember { { id -> showCloseConfirm = id } }

    // The dialog is composed only while an id is pending. Confirm and cancel both clear the id,
    // and only confirm forwards it to onClosePoll.
    showCloseConfirm?.let { pollId ->
        ConfirmDialog(
            stringResource(R.string.polls_close_title),
            stringResource(R.string.polls_close_yes),
            {
                // Cleared before the callback so the dialog leaves on the next recomposition
                // whatever onClosePoll then does.
                showCloseConfirm = null
                onClosePoll(pollId)
            },
            { showCloseConfirm = null },
            stringResource(R.string.polls_close_body),
            true,
        )
    }

    // A Box stacks its children, so the toast composed after the column is drawn above the
    // scrolling content.
    Box(modifier = Modifier.fillMaxSize()) {
        // The whole screen scrolls as one column. Because padding comes after verticalScroll, the
        // bottom clearance is added after the last item instead of shrinking the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(HamsafarTheme.colors.bg)
                .verticalScroll(rememberScrollState())
                .padding(bottom = bottomBarClearance()),
        ) {
            // Read once so the header and the branch below decide from the same value.
            val data = state.data
            ScreenHeader(
                title = stringResource(R.string.polls_title),
                onBell = onBell,
                trailing = if (data?.polls?.isNotEmpty() == true) {
                    { CreatePollFab(onCreate) }
                } else {
                    // Null when data is null or has no polls. For example, a trip with zero polls
                    // shows no header button, and EmptyPolls offers the pill instead.
                    null
                },
            )
            // Branch order matters: loading outranks loadFailed, and both outrank data, so a
            // loading state that still holds old data shows LoadingState. Content also needs a
            // non-null tripId, and every other case falls through to NoPollsTrip.
            when {
                state.loading -> LoadingState()
                state.loadFailed -> PollsError(onRetry)
                data != null && data.tripId != null -> PollsContent(
                    data = data,
                    actionError = state.addFailed,
                    onVote = onVote,
                    onClosePoll = requestClose,
                    onCreate = onCreate,
                    folded = folded,
                    onFolded = onFolded,
                    onAddToPlan = onAddToPlan,
                    addingPollId = state.addingPollId,
                )
                // Polls are trip-scoped: without a trip show the no-trip empty state.
                else -> NoPollsTrip(onGoHome)
            }
        }

        // Add-to-plan confirmation toast.
        state.notice?.let { label ->
            HsToast(
                message = stringResource(R.string.polls_added_to_plan),
                actionLabel = label,
                onDismiss = onDismissNotice,
            )
        }
    }
}

/**
 * Lays out a loaded trip's polls. An optional failure line comes first, then either the empty card
 * or the open and decided sections. The caller's close request arrives as onClosePoll, already
 * wrapped by the confirmation step.
 */
@Composable
private fun PollsContent(
    data: PollsData,
    actionError: Boolean,
    onVote: (pollId: UUID, optionIds: List<UUID>) -> Unit,
    onClosePoll: (pollId: UUID) -> Unit,
    onCreate: () -> Unit,
    folded: Set<String>,
    onFolded: (pollId: UUID) -> Unit,
    onAddToPlan: (pollId: UUID, label: String) -> Unit,
    addingPollId: UUID?,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp).padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // Driven by the state's addFailed flag and drawn above everything else, including the
        // empty card.
        if (actionError) {
            Text(
                stringResource(R.string.polls_failed),
                color = HamsafarTheme.colors.danger,
            )
        }
        // Only an empty poll list shows EmptyPolls. A list where every poll is decided still takes
        // the else branch.
        if (data.polls.isEmpty()) {
            EmptyPolls(onCreate)
        } else {
            // The two filters on isClosed put each poll in exactly one section, and each section
            // keeps the original list order.
            val open = data.polls.filter { !it.isClosed }
            val decided = data.polls.filter { it.isClosed }
            // A section with no polls is skipped entirely, label included.
            if (open.isNotEmpty()) {
                SectionLabel(stringResource(R.string.polls_section_open))
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // `canClose` is true for the poll's creator and for the trip owner. `onClose`
                    // only requests confirmation through `onClosePoll`.
                    open.forEach { poll ->
                        OpenPollCard(
                            poll = poll,
                            members = data.members,
                            canClose = poll.createdBy == data.currentUserId || data.isTripOwner,
                            onVote = { onVote(poll.id, it) },
                            onClose = { onClosePoll(poll.id) },
                        )
                    }
                }
            }
            // topGap is set only when the open section was drawn above, so a decided section that
            // comes first gets no extra top space.
            if (decided.isNotEmpty()) {
                SectionLabel(
                    stringResource(R.string.polls_section_decided),
                    topGap = open.isNotEmpty(),
                )
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    decided.forEach { poll ->
                        // `key` so the remembered fold is per-poll, not by list
                        // position — a reorder must not leak a fold state.
                        key(poll.id) {
                            // The fold set holds ids as strings, hence toString(). Remember
                            // captures membership on this key's first composition only, so a later
                            // change to folded does not flip expanded for a card already on
                            // screen. For example, an id present in folded gives expanded false,
                            // and so playFold false.
                            val expanded = remember { poll.id.toString() !in folded }
                            // `added` is false when `soleWinner` returns null. Otherwise it
                            // checks whether the winner's label is already on the plan. `adding`
                            // is true only for the poll whose id matches `addingPollId`.
                            DecidedPollCard(
                                poll = poll,
                                members = data.members,
                                playFold = expanded,
                                onFolded = { onFolded(poll.id) },
                                onAddToPlan = { onAddToPlan(poll.id, it) },
                                added = soleWinner(poll)?.let { data.isOnPlan(it.label) } == true,
                                adding = addingPollId == poll.id,
                            )
                        }
                    }
                }
            }
        }
    }

}

/**
 * Applies a 24dp top gap only when topGap is true. The 4dp sides and 10dp bottom are fixed.
 */
@Composable
private fun SectionLabel(text: String, topGap: Boolean = false) {
    Text(
        text,
        modifier = Modifier.padding(
            start = 4.dp,
            top = if (topGap) 24.dp else 0.dp,
            end = 4.dp,
            bottom = 10.dp,
        ),
        color = HamsafarTheme.colors.muted,
        fontWeight = FontWeight.Bold,
        style = HamsafarType.caption,
    )
}

/** Empty: mascot + label + create pill. */
@Composable
private fun EmptyPolls(onCreate: () -> Unit) {
    // Short alias for the theme colours, read once and reused by the modifiers below.
    val c = HamsafarTheme.colors
    // The card is clipped before background and border so both follow the card shape. Padding
    // comes after the border, so the 24dp inset sits inside it, and the fixed emptyStateHeight
    // centres the content vertically.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(emptyStateHeight())
            .clip(HamsafarShapes.card)
            .background(c.surface)
            .border(1.dp, c.border, HamsafarShapes.card)
            .padding(24.dp)
            .testTag("polls_empty"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Mascot()
        Text(
            stringResource(R.string.polls_empty_title),
            modifier = Modifier.padding(top = 16.dp),
            color = c.text,
            style = HamsafarType.title,
        )
        Text(
            stringResource(R.string.polls_empty_body),
            modifier = Modifier.padding(top = 12.dp),
            color = c.muted,
            textAlign = TextAlign.Center,
            style = HamsafarType.body,
        )
        // The caller's modifier supplies the top spacing. The pill has its own test tag, distinct
        // from the header button's.
        CreatePollPill(onCreate, Modifier.padding(top = 24.dp))
    }
}

/** The compact create control for the header: a primary circle with the add icon. */
@Composable
private fun CreatePollFab(onClick: () -> Unit) {
    // Read here because stringResource is composable and cannot run inside the semantics block
    // below.
    val c = HamsafarTheme.colors
    val label = stringResource(R.string.polls_create_short)
    // A fixed 44dp circle. The Box carries the click handler, the accessibility label and the test
    // tag for the whole control.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(c.primary)
            .clickable(onClick = onClick)
            .semantics { contentDescription = label }
            .testTag("polls_create"),
        contentAlignment = Alignment.Center,
    ) {
        // No icon description, because the enclosing Box already announces the label through
        // semantics.
        Icon(
            painterResource(R.drawable.ic_hs_add),
            null,
            modifier = Modifier.size(22.dp),
            tint = c.onPrimary,
        )
    }
}

/** The empty-state create control. */
@Composable
private fun CreatePollPill(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = HamsafarTheme.colors
    // The height is fixed at 44dp and the width follows the content plus the 24dp horizontal
    // padding, placed after clickable so the padded area is also clickable.
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(CircleShape)
            .background(c.primary)
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp)
            .testTag("polls_create_empty"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No description, because the visible text next to it already labels the control.
        Icon(
            painterResource(R.drawable.ic_hs_add),
            null,
            modifier = Modifier.size(18.dp),
            tint = c.onPrimary,
        )
        Text(
            stringResource(R.string.polls_create),
            color = c.onPrimary,
            fontWeight = FontWeight.Bold,
            style = HamsafarType.body,
        )
    }
}

/**
 * Load-failure view: a message and a text button that calls onRetry. The button text reuses the
 * trip_retry string.
 */
@Composable
private fun PollsError(onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.polls_error),
            color = HamsafarTheme.colors.text,
        )
        TextButton(onClick = onRetry) {
            Text(
                stringResource(R.string.trip_retry),
                color = HamsafarTheme.colors.primary,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Empty state shown when there is no trip to load polls for. */
@Composable
private fun NoPollsTrip(onGoHome: () -> Unit) {
    // Delegates to NoTripState with side and top padding matching PollsContent, and leaves the
    // bottom edge unpadded.
    NoTripState(
        message = stringResource(R.string.polls_no_trip),
        onGoHome = onGoHome,
        modifier = Modifier.padding(
            start = 16.dp, top = 12.dp, end = 16.dp,
        ),
    )
}
