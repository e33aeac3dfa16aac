/*
 * Draws the trip summary screen in Compose and picks one of three states from TripSummaryUiState:
 * a loading spinner, an error message with retry, or the summary content. The content is one
 * scrolling column. It starts with a header over the trip's scene art and a recap card with counts
 * and the current user's money line. After these come optional cards for decided polls and for
 * plan items grouped by day, and a reopen button for the owner of an archived trip. Every
 * composable here reads colors from HamsafarTheme and sends user actions out through the caller's
 * callbacks, so the only state held here is the scroll position.
 */
package com.norbelia.norbelia.ui.trips

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.PlanItem
import com.norbelia.norbelia.data.api.models.Poll
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.data.history.TripSummaryData
import com.norbelia.norbelia.domain.isEnded
import com.norbelia.norbelia.domain.formatDayRange
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.LoadingState
import com.norbelia.norbelia.ui.common.MoneyText
import com.norbelia.norbelia.ui.common.bottomBarClearance
import com.norbelia.norbelia.ui.home.TripStatusChip
import com.norbelia.norbelia.ui.home.sceneOf
import com.norbelia.norbelia.ui.scene.TripSceneArt
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import com.norbelia.norbelia.ui.theme.SkyTime
import com.norbelia.norbelia.ui.theme.sceneColors
import com.norbelia.norbelia.ui.theme.skyTime

import java.time.LocalDate
import java.time.LocalTime

/**
 * Minimum top inset for the header's back button and title; the header uses whichever is larger,
 * this or the status bar height.
 */
private const val HEADER_TOP_DP = 48
/**
 * Taller than CARD_TOP_DP by 60dp; requiredHeight lets the scene art ignore the header box's 232dp
 * height limit, so it is drawn past that box instead of being squeezed to fit it.
 */
private const val SCENE_HEIGHT_DP = 292
/**
 * The summary card follows the header directly in the column, so this is also the distance from
 * the top of the content to the card.
 */
private const val CARD_TOP_DP = 232 // header height

/** Trip summary: counts, the current user's balance, the decisions agreed
 *  and the plan by day. The owner of an archived trip can reopen it. */
@Composable
fun TripSummaryScreen(
    state: TripSummaryUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onOpenExpenses: () -> Unit,
    onReopen: () -> Unit
) {
    val colors = HamsafarTheme.colors
    val data = state.data

    Box(
        modifier = Modifier.fillMaxSize().background(colors.bg),
        contentAlignment = Alignment.TopStart
    ) {
        // Loading is checked first, so a spinner is shown even when earlier data is still present.
        if (state.loading) {
            LoadingState(Modifier.align(Alignment.Center))
        } else if (state.error || data == null) {
            // Shown on an error flag, and also when loading has finished but no data arrived; the
            // button only calls onRetry and the caller does the reload.
            Column(
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.history_error), color = colors.text)
                TextButton(onClick = onRetry) { Text(stringResource(R.string.try_again)) }
            }
        } else {
            // Past the null check above, data is known to be non-null here.
            SummaryContent(
                data = data,
                state = state,
                onBack = onBack,
                onOpenExpenses = onOpenExpenses,
                onReopen = onReopen
            )
        }
    }
}

@Composable
private fun SummaryContent(
    data: TripSummaryData,
    state: TripSummaryUiState,
    onBack: () -> Unit,
    onOpenExpenses: () -> Unit,
    onReopen: () -> Unit
) {
    val trip = data.trip
    // Shared side padding; each later .padding(top = 14.dp) call builds a new modifier from it, so
    // edge itself keeps only the horizontal padding.
    val edge = Modifier.padding(horizontal = 16.dp)
    // The bottom padding comes after verticalScroll, so it belongs to the scrolled content and
    // lets the last card scroll clear of the bottom bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = bottomBarClearance()),
        horizontalAlignment = Alignment.Start
    ) {
        SummaryHeader(trip, onBack)

        SummaryCard(data, onOpenExpenses, edge)

        val recap = data.recap
        // Only polls with a result are listed, and the card is left out when none is decided.
        val boards = recap.polls.filter { it.result != null }
        if (boards.isNotEmpty()) {
            DecisionsCard(boards, edge.padding(top = 14.dp))
        }
        // Items with no day are dropped, so the `?: 0` below never applies. toSortedMap orders
        // days ascending: items on days 2, 0, 2 become {0: [a], 2: [b, c]}, and day 1 gets no row.
        val plan = recap.planItems.filter { it.dayIndex != null }
        val byDay = plan.groupBy { it.dayIndex ?: 0 }.toSortedMap()
        if (byDay.isNotEmpty()) {
            PlanCard(
                byDay.mapValues { it.value.map(PlanItem::title) },
                edge.padding(top = 14.dp)
            )
        }

        // Only the owner can reopen an archived trip.
        if (trip.status == Trip.Status.archived && trip.ownerId == data.currentUserId) {
            // The whole state goes in because the section needs both its busy flag and its failure
            // flag.
            ReopenSection(
                state,
                onReopen,
                edge.padding(top = 14.dp)
            )
        }
    }
}

/** The header extends into the status bar over the trip's scene art. */
@Composable
private fun SummaryHeader(trip: Trip, onBack: () -> Unit) {
    // The night palette is used when the theme is dark or when skyTime puts the current local time
    // at night. The time is read during composition, so the palette changes only on recomposition.
    val dark = HamsafarTheme.colors.isDark
    val kind = sceneOf(trip)
    val now = LocalTime.now()
    val sky = sceneColors(
        kind, dark || (skyTime(now.hour, now.minute) == SkyTime.Night)
    )
    // Height of the status bar inset, used below so the header content never sits under the status
    // bar.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // A trip counts as ended once its dates have passed or once it is archived, even if the dates
    // have not passed; this picks the header caption.
    val ended = trip.isEnded(LocalDate.now()) || trip.status == Trip.Status.archived

    // The box is fixed at CARD_TOP_DP, so the scene art's extra height does not push the summary
    // card down.
    Box(
        modifier = Modifier.fillMaxWidth().height(CARD_TOP_DP.dp),
        contentAlignment = Alignment.TopStart
    ) {
        TripSceneArt(
            scene = kind,
            modifier = Modifier.fillMaxWidth().requiredHeight(SCENE_HEIGHT_DP.dp)
        )
        // The top padding takes the larger value: a 24dp status bar gives 48dp, and a 60dp status
        // bar gives 60dp.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = maxOf(statusTop, HEADER_TOP_DP.dp)),
            horizontalAlignment = Alignment.Start
        ) {
            // Clip comes before background and clickable, so both the fill and the press ripple
            // are circular.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(sky.chip)
                    .clickable(onClick = onBack)
                    .testTag("summary_back"),
                contentAlignment = Alignment.Center
            ) {
                // Mirrored chevron.
                Icon(
                    painter = painterResource(R.drawable.ic_hs_chevron_back),
                    contentDescription = stringResource(R.string.summary_back),
                    modifier = Modifier
                        .size(20.dp)
                        .scale(scaleX = -1f, scaleY = 1f),
                    tint = sky.onScene
                )
            }
            Text(
                text = trip.name,
                style = HamsafarType.hero,
                color = sky.onScene,
                modifier = Modifier.padding(top = 16.dp)
            )
            // Both format arguments are built here: the date range text and the length in Persian
            // digits, passed to the string in that order.
            val range = formatDayRange(trip.startDate, trip.lengthDays)
            val days = trip.lengthDays.toString().toPersianDigits()
            // The outer padding leaves an 8dp gap above the pill; the inner padding sits inside
            // the chip background.
            Text(
                text = stringResource(
                    if (ended) R.string.summary_header_ended else R.string.summary_header,
                    range,
                    days
                ),
                style = HamsafarType.caption,
                fontWeight = FontWeight.Medium,
                color = sky.onScene,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .clip(HamsafarShapes.pill)
                    .background(sky.chip)
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }
    }
}

/** The recap card: four counts and the money line, which opens the
 *  expense screen. */
@Composable
private fun SummaryCard(
    data: TripSummaryData,
    onOpenExpenses: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = HamsafarTheme.colors
    val recap = data.recap
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.card)
            .background(colors.surface)
            .border(1.dp, colors.border, HamsafarShapes.card)
            .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 16.dp)
            .testTag("summary_card")
    ) {
        // The title takes the leftover width, so the status chip sits at the row's end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.summary_title),
                style = HamsafarType.title,
                color = colors.text,
                modifier = Modifier.weight(1f)
            )
            // Chip built from the count of debts still open.
            TripStatusChip(recap.openDebts, full = true)
        }

        // Four tiles of equal width. The poll and plan counts use the full lists, so they can be
        // larger than the decided polls and dated plan items listed in the cards below.
        Row(
            modifier = Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Count(R.string.summary_members, recap.members.size, Modifier.weight(1f))
            Count(R.string.summary_expenses, recap.expenseCount, Modifier.weight(1f))
            Count(R.string.summary_polls, recap.polls.size, Modifier.weight(1f))
            Count(R.string.summary_plan, recap.planItems.size, Modifier.weight(1f))
        }

        // The money line is the only part of the card that opens the expense screen.
        MoneyLine(data, onOpenExpenses)
    }
}

/**
 * One count tile: the number in Persian digits over its label, which is passed as a string
 * resource id.
 */
@Composable
private fun Count(label: Int, value: Int, modifier: Modifier) {
    val colors = HamsafarTheme.colors
    Column(
        modifier = modifier
            .clip(HamsafarShapes.control)
            .background(colors.surface2)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = value.toString().toPersianDigits(),
            style = HamsafarType.number,
            color = colors.text
        )
        Text(
            text = stringResource(label),
            style = HamsafarType.pill,
            color = colors.muted
        )
    }
}

/** The money line: what the current user owes or is owed, with a link to
 *  the expenses. */
@Composable
private fun MoneyLine(data: TripSummaryData, onClick: () -> Unit) {
    val colors = HamsafarTheme.colors
    val recap = data.recap
    // A missing balance summary is read as zero for both amounts, which leads to the all-clear
    // headline.
    val owed = recap.summary?.owed ?: 0L
    val receivable = recap.summary?.receivable ?: 0L
    // The creditor is named only when the user owes exactly one transfer.
    val mineSlice = recap.debts.filter { it.from == data.currentUserId }
    // This is null when the user owes no transfer and also when they owe more than one, so the
    // creditor goes unnamed in both cases.
    val single = mineSlice.singleOrNull()
    // The creditor's username is used when it is not blank, otherwise the display name. If no
    // member matches debt.to, the name is null and the generic owing headline is shown.
    val toName = single?.let { debt ->
        val member = recap.members.firstOrNull { it.userId == debt.to }
        member?.run { username.orEmpty().takeIf(String::isNotBlank) ?: displayName }
    }
    val owes = owed > 0L
    // Owing takes precedence over being owed. If owed is 500 and receivable is 200, the owing
    // headline is shown with only 500.
    val headline = when {
        owes && toName != null -> stringResource(R.string.summary_owe_to, toName)
        owes -> stringResource(R.string.summary_owe_some)
        receivable > 0 -> stringResource(R.string.summary_receivable)
        else -> stringResource(R.string.summary_all_clear)
    }
    // The accent colors mark a debt, and the primary colors mark being owed or all clear.
    val content = if (owes) colors.accentText else colors.primary
    // The whole row is the tap target and calls onClick.
    Row(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .clip(HamsafarShapes.control)
            .background(if (owes) colors.accentTint else colors.primaryTint)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("summary_money"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.weight(1f)
        ) {
            Text(text = headline, style = HamsafarType.caption, color = content)
            // The amount shown is owed when above zero, otherwise receivable when above zero; the
            // all-clear case shows no amount.
            if (owed > 0) MoneyText(amount = owed)
            else if (!owes && receivable > 0) {
                MoneyText(amount = receivable)
            }
        }
        Text(
            text = stringResource(R.string.summary_see_expenses),
            style = HamsafarType.caption,
            fontWeight = FontWeight.Bold,
            color = content
        )
    }
}

/**
 * One row per decided poll, with the question on the left and the chosen answer in a pill.
 * Dividers go between rows, not above the first.
 */
@Composable
private fun DecisionsCard(boards: List<Poll>, modifier: Modifier) {
    val colors = HamsafarTheme.colors
    ListCard(stringResource(R.string.summary_decisions), modifier) {
        boards.forEachIndexed { index, poll ->
            if (index > 0) HorizontalDivider(color = colors.border)
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = poll.question,
                    style = HamsafarType.label,
                    color = colors.muted,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = poll.result?.text.orEmpty(),
                    style = HamsafarType.tab,
                    fontWeight = FontWeight.Bold,
                    color = colors.primary,
                    modifier = Modifier
                        .clip(HamsafarShapes.pill)
                        .background(colors.primaryTint)
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
        }
    }
}

/**
 * Rows follow the map's iteration order, which the caller has already sorted by day.
 */
@Composable
private fun PlanCard(byDay: Map<Int, List<String>>, modifier: Modifier) {
    val colors = HamsafarTheme.colors
    ListCard(stringResource(R.string.summary_plan_title), modifier) {
        byDay.entries.forEachIndexed { index, (day, titles) ->
            if (index > 0) HorizontalDivider(color = colors.border)
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            ) {
                // Day keys start at zero, so key 0 is shown as day 1 in Persian digits.
                Text(
                    text = stringResource(R.string.plan_day, (day + 1).toString().toPersianDigits()),
                    style = HamsafarType.label,
                    fontWeight = FontWeight.Bold,
                    color = colors.text
                )
                // Titles keep their list order and are joined with an Arabic comma and a space.
                Text(
                    text = titles.joinToString("\u060C "),
                    style = HamsafarType.pill,
                    color = colors.muted
                )
            }
        }
    }
}

/**
 * The card frame shared by the decisions and plan cards. Its bottom padding is only 8dp because
 * each row already adds 8dp of its own vertical padding.
 */
@Composable
private fun ListCard(
    title: String,
    modifier: Modifier,
    content: @Composable () -> Unit
) {
    val colors = HamsafarTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.card)
            .background(colors.surface)
            .border(1.dp, colors.border, HamsafarShapes.card)
            .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 8.dp)
    ) {
        Text(
            text = title,
            style = HamsafarType.section,
            color = colors.text,
            modifier = Modifier.padding(bottom = 4.dp)
        )
        content()
    }
}

/**
 * The failure message appears above the button only when reopenFailed is set; it stays until the
 * state clears the flag.
 */
@Composable
private fun ReopenSection(
    state: TripSummaryUiState,
    onReopen: () -> Unit,
    modifier: Modifier
) {
    val colors = HamsafarTheme.colors
    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        if (state.reopenFailed) {
            Text(
                text = stringResource(R.string.history_failed),
                style = HamsafarType.label,
                color = colors.danger,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }
        // While busy, the button is dimmed to 0.6 and its click is disabled. Alpha is applied
        // before clip and background, so the border and label fade with it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .alpha(if (state.busy) 0.6f else 1f)
                .clip(HamsafarShapes.control)
                .background(colors.surface)
                .border(1.5.dp, colors.borderStrong, HamsafarShapes.control)
                .clickable(enabled = !state.busy, onClick = onReopen)
                .testTag("summary_reopen"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            Text(
                text = stringResource(R.string.summary_reopen),
                style = HamsafarType.body,
                fontWeight = FontWeight.Bold,
                color = colors.text
            )
        }
    }
}
