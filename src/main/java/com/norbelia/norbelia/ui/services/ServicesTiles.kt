/*
 * Renders the services screen's tool tiles and its no-trip empty state with Jetpack Compose.
 * ToolRow walks every TripTool entry, asks toolStatus for a localized status line built from the
 * shared ServiceCounts, and lays out one equal-width ToolTile per tool; tapping a tile reports
 * that tool back through onOpen. Titles, icons and status copy come from exhaustive when-mappings
 * over TripTool, so a new enum entry must be added to toolStatus, toolTitle and toolIcon before
 * the file compiles. EmptyServices stands apart and only forwards its button tap to onGoHome.
 */
package com.norbelia.norbelia.ui.services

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.services.ServiceCounts
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

@Composable
fun ToolRow(
    counts: ServiceCounts,
    onOpen: (TripTool) -> Unit,
) {
    // IntrinsicSize.Max sizes the row to its tallest tile, and each tile's fillMaxHeight then
    // stretches to that height, so a status that wraps onto two lines does not leave its
    // neighbours shorter.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tiles appear in the enum's declaration order, and weight(1f) splits the width left after
        // the 8dp gaps evenly; with three tools, the row width minus 16dp is divided into thirds.
        TripTool.entries.forEach { tool ->
            val status = toolStatus(tool, counts)
            ToolTile(
                tool = tool,
                status = status,
                onOpen = { onOpen(tool) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Draws one card whose background, border and ripple all follow the card shape; the status string
 * arrives already formatted, so the tile itself does no counting.
 */
@Composable
private fun ToolTile(
    tool: TripTool,
    status: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip comes before clickable so the ripple stays inside the rounded card, and padding comes
    // last so the 12dp inset still belongs to the tappable area.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(HamsafarShapes.card)
            .border(1.dp, HamsafarTheme.colors.border, HamsafarShapes.card)
            .background(HamsafarTheme.colors.surface)
            .clickable(onClick = onOpen)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(HamsafarShapes.tile)
                .background(HamsafarTheme.colors.primarySoft),
            contentAlignment = Alignment.Center,
        ) {
            // The description is null because the bold title below names the tool, so screen
            // readers are not told the same thing twice.
            Icon(
                painter = painterResource(toolIcon(tool)),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = HamsafarTheme.colors.primary,
            )
        }
        Text(
            text = stringResource(toolTitle(tool)),
            style = HamsafarType.body,
            fontWeight = FontWeight.Bold,
            color = HamsafarTheme.colors.text,
            textAlign = TextAlign.Center,
        )
        Text(
            text = status,
            style = HamsafarType.pill.copy(lineHeight = 18.sp),
            color = HamsafarTheme.colors.muted,
            textAlign = TextAlign.Center,
        )
    }
}

// ── Empty state used when there is no trip ─────────────────────────
@Composable
fun EmptyServices(onGoHome: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.services_no_trip_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.ExtraBold,
            color = HamsafarTheme.colors.text,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.services_no_trip),
            color = HamsafarTheme.colors.muted,
            textAlign = TextAlign.Center,
        )
        // The test tag lets UI tests find this button without relying on its localized label.
        Button(
            onClick = onGoHome,
            modifier = Modifier.testTag("services_go_home"),
        ) {
            Text(stringResource(R.string.services_no_trip_cta))
        }
    }
}

// ── Status copy + assets; counts are shown in Persian digits.
@Composable
private fun toolStatus(tool: TripTool, c: ServiceCounts): String {
    // All five counts are converted up front, even though each branch uses only some of them; for
    // example, scheduled = 2 and planTotal = 5 reach planStatus as the Persian-digit forms of "2"
    // and "5".
    val planScheduled = c.scheduled.toString().toPersianDigits()
    val planTotal = c.planTotal.toString().toPersianDigits()
    val packingChecked = c.checked.toString().toPersianDigits()
    val packingTotal = c.packingTotal.toString().toPersianDigits()
    val pollTotal = c.polls.toString().toPersianDigits()
    return when (tool) {
        // Each branch passes the raw Int total to choose between the empty and count copy, while
        // the Persian-digit strings only fill the format arguments.
        TripTool.PLAN -> planStatus(c.planTotal, planScheduled, planTotal)
        TripTool.POLLS -> pollStatus(c.polls, pollTotal)
        TripTool.PACKING -> packingStatus(c.packingTotal, packingChecked, packingTotal)
    }
}

/**
 * A total of zero selects the empty-state text; any other total formats the count string with
 * scheduled first and the total second.
 */
@Composable
private fun planStatus(total: Int, scheduled: String, partTotal: String): String =
    if (total == 0) stringResource(R.string.services_plan_empty)
    else stringResource(R.string.services_plan_count, scheduled, partTotal)

/**
 * Poll copy takes a single format argument, the Persian-digit poll count.
 */
@Composable
private fun pollStatus(total: Int, partTotal: String): String =
    if (total == 0) stringResource(R.string.services_polls_empty)
    else stringResource(R.string.services_polls_count, partTotal)

/**
 * This follows planStatus, with the checked items first and the packing total second as format
 * arguments.
 */
@Composable
private fun packingStatus(total: Int, partChecked: String, partTotal: String): String =
    if (total == 0) stringResource(R.string.services_packing_empty)
    else stringResource(R.string.services_packing_count, partChecked, partTotal)

/**
 * Returns a string resource id, which ToolTile resolves with stringResource.
 */
private fun toolTitle(tool: TripTool): Int = when (tool) {
    TripTool.PLAN -> R.string.services_plan
    TripTool.POLLS -> R.string.services_polls
    TripTool.PACKING -> R.string.services_packing
}

/**
 * Returns a drawable id, which ToolTile loads through painterResource.
 */
private fun toolIcon(tool: TripTool): Int = when (tool) {
    TripTool.PLAN -> R.drawable.ic_hs_plan_map
    TripTool.POLLS -> R.drawable.ic_hs_vote_signpost
    TripTool.PACKING -> R.drawable.ic_hs_packing_suitcase
}
