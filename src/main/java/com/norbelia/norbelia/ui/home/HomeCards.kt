/*
 * Builds two rows of the home screen in Jetpack Compose: a strip of four quick-action tiles and a
 * pair of tappable stat cards. Each tile is a QuickAction column that passes its click to a lambda
 * from the caller. The plan and packing tiles share one onTool callback, told apart by a TripTool
 * value. StatCards splits a HomeData snapshot between OwedCard and PollCard, both drawn in the
 * shared StatShell frame, and PollCard adds VoteBars for the first open poll. No state is held
 * here, so everything shown comes from the arguments of the current composition.
 */
package com.norbelia.norbelia.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Poll
import com.norbelia.norbelia.data.home.HomeData
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.MoneySize
import com.norbelia.norbelia.ui.common.MoneyText
import com.norbelia.norbelia.ui.common.StatNumber
import com.norbelia.norbelia.ui.services.TripTool
import com.norbelia.norbelia.ui.theme.HamsafarTheme

/**
 * Used by every QuickAction icon tile for both the clip and the border, so the outline follows the
 * clipped corners.
 */
private val TileShape = RoundedCornerShape(20.dp)
/**
 * StatShell uses this outline for both clip and border.
 */
private val CardShape = RoundedCornerShape(24.dp)

/** The four quick actions — Expense / Polls / Plan / Packing — equal columns, 58dp icon tiles. */
@Composable
internal fun QuickActions(
    onExpense: () -> Unit,
    onPoll: () -> Unit,
    onTool: (TripTool) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every tile gets weight 1f, so the four share the width left after three 8dp gaps equally,
    // whatever their label lengths.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        QuickAction(stringResource(R.string.quick_expense), R.drawable.ic_hs_add_expense, accent = false, onExpense, Modifier.weight(1f))
        // Polls is the only tile with accent = true, which switches its icon tint to accentText.
        QuickAction(stringResource(R.string.quick_polls), R.drawable.ic_hs_vote_signpost, accent = true, onPoll, Modifier.weight(1f))
        // The lambda wraps onTool so QuickAction still receives a plain () -> Unit.
        QuickAction(stringResource(R.string.quick_plan), R.drawable.ic_hs_plan_map, accent = false, { onTool(TripTool.PLAN) }, Modifier.weight(1f))
        QuickAction(
            stringResource(R.string.quick_packing), R.drawable.ic_hs_packing_suitcase,
            accent = false, { onTool(TripTool.PACKING) }, Modifier.weight(1f),
        )
    }
}

@Composable
internal fun QuickAction(
    label: String,
    icon: Int,
    accent: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clickable covers the whole column, so taps on the label count as well as taps on the
    // 58dp tile.
    Column(
        modifier = modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(58.dp)
                .clip(TileShape)
                .background(HamsafarTheme.colors.surface)
                .border(1.dp, HamsafarTheme.colors.border, TileShape),
            contentAlignment = Alignment.Center,
        ) {
            // The label is also the content description, so screen readers announce the same text
            // shown under the tile.
            Icon(
                painter = painterResource(icon),
                contentDescription = label,
                modifier = Modifier.size(24.dp),
                tint = if (accent) HamsafarTheme.colors.accentText else HamsafarTheme.colors.primary,
            )
        }
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = HamsafarTheme.colors.text,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

@Composable
internal fun StatCards(
    data: HomeData,
    onOpenExpenses: () -> Unit,
    onOpenPolls: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The IntrinsicSize.Min height, together with fillMaxHeight on both children, makes the two
    // cards equal in height, matching the taller one. For example, the cards stay level when only
    // one of them shows the settle hint or vote bars.
    Row(
        modifier = modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OwedCard(
            owed = data.owed,
            creditor = data.creditorName,
            onClick = onOpenExpenses,
            modifier = Modifier.weight(1f).fillMaxHeight(),
        )
        PollCard(
            openPolls = data.openPolls,
            onClick = onOpenPolls,
            modifier = Modifier.weight(1f).fillMaxHeight(),
        )
    }
}

/** Amount you owe + who to (or a settled/none state) + the "Settle now" hint. */
@Composable
private fun OwedCard(
    owed: Long,
    creditor: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    StatShell(onClick = onClick, modifier = modifier.testTag("home_owed")) {
        Text(
            text = stringResource(R.string.stat_owed_label),
            style = MaterialTheme.typography.bodySmall,
            color = HamsafarTheme.colors.muted,
        )
        MoneyText(amount = owed, size = MoneySize.Stat)
        Text(
            text = when {
                // Nothing owed: no creditor is named.
                owed <= 0 -> stringResource(R.string.stat_owed_none)
                // Only reached with a positive amount; a null creditor name falls through to the
                // generic owed text.
                creditor != null -> stringResource(R.string.stat_owed_to, creditor)
                else -> stringResource(R.string.stat_owed_some)
            },
            style = MaterialTheme.typography.labelSmall,
            color = HamsafarTheme.colors.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The settle hint appears only for a positive amount, so a zero or negative value leaves
        // the card without it.
        if (owed > 0) {
            Text(
                text = stringResource(R.string.stat_settle_now),
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(HamsafarTheme.colors.primaryTint)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                style = MaterialTheme.typography.labelSmall,
                color = HamsafarTheme.colors.primary,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Open-poll count, the first open poll, and its live vote bars. */
@Composable
private fun PollCard(openPolls: List<Poll>, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Only the first open poll is previewed; an empty list gives null and the none text below.
    val poll = openPolls.firstOrNull()
    StatShell(onClick = onClick, modifier = modifier.testTag("home_polls")) {
        Text(
            text = stringResource(R.string.stat_polls_label),
            style = MaterialTheme.typography.bodySmall,
            color = HamsafarTheme.colors.muted,
        )
        // The count covers every open poll, not just the previewed one, and is shown in Persian
        // digits.
        StatNumber(number = (openPolls.size.toString()).toPersianDigits(), unit = stringResource(R.string.stat_polls_unit))
        Text(
            text = poll?.question ?: stringResource(R.string.home_polls_none),
            style = MaterialTheme.typography.labelSmall,
            color = HamsafarTheme.colors.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Vote bars appear only once at least one vote has been cast.
        if (poll != null && poll.options.any { it.votes > 0 }) VoteBars(poll)
    }
}

@Composable
private fun VoteBars(poll: Poll) {
    val c = HamsafarTheme.colors
    // Zero-vote options get no bar; at most one bar per color.
    val colors = listOf(c.primary, c.accent, c.border)
    // The row has a fixed 6dp height; each bar fills it and is rounded into a pill by the 50
    // percent corners.
    Row(
        modifier = Modifier.padding(top = 6.dp).fillMaxWidth().height(6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Dropping zero counts also keeps every weight positive, which Compose's weight modifier
        // requires. Each remaining option takes a share of the width in proportion to its votes.
        // With votes 6, 0, 3, 1 the bars are 6, 3 and 1 in primary, accent and border, filling
        // 60%, 30% and 10% of the width left after two 4dp gaps. A fourth voted option is cut by
        // take(3), and its votes do not count toward the widths.
        poll.options.filter { it.votes > 0 }.take(colors.size).forEachIndexed { i, option ->
            Box(
                modifier = Modifier
                    .weight(option.votes.toFloat())
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(50))
                    .background(colors[i]),
            )
        }
    }
}

@Composable
private fun StatShell(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Modifier order matters here. Clip comes before background and clickable, so both the fill
    // and the press ripple stay inside the rounded card. Padding comes last, so the whole card,
    // padding included, takes taps. Role.Button makes accessibility services present the card as a
    // button, and the 94dp minimum keeps a card with little content from shrinking below that
    // height.
    Column(
        modifier = modifier
            .heightIn(min = 94.dp)
            .clip(CardShape)
            .background(HamsafarTheme.colors.surface)
            .border(1.dp, HamsafarTheme.colors.border, CardShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(start = 14.dp, end = 14.dp, top = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}
