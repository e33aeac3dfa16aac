/*
 * Two Compose pickers whose selection state is owned by the caller. DayPicker lays out wrapping
 * day chips and reports the tapped zero-based index through onChange. SlotPicker stacks three
 * layers in one Box: alternating background tones, an optional SelectionBar, and tappable
 * SlotCells on top. It reports the tapped slot index through onTap, and the caller decides how
 * that changes the SlotRange. All three layers split the width into equal weights per slot, so the
 * bar lines up with the cells.
 */
package com.norbelia.norbelia.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.plan.SLOT_LABELS
import com.norbelia.norbelia.data.plan.SlotRange
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/**
 * Highest slot index. SelectionBar sizes its trailing spacer from it, so it must equal the number
 * of slots minus one, or the bar drifts off the cells.
 */
private const val LAST_SLOT = 3

/**
 * Read by slot index in parallel with SLOT_LABELS. A SLOT_LABELS longer than this list would make
 * slotIcons[i] throw in SlotPicker.
 */
private val slotIcons = listOf(
    R.drawable.ic_hs_slot_morning,
    R.drawable.ic_hs_slot_noon,
    R.drawable.ic_hs_slot_evening,
    R.drawable.ic_hs_slot_night,
)

/** One chip per day of the plan (at least one); [value] is the selected zero-based day index. */
@Composable
fun DayPicker(lengthDays: Int, value: Int, onChange: (Int) -> Unit) {
    val colors = HamsafarTheme.colors
    // Zero or negative lengths still render one chip ("day 1"). A value outside 0 until count
    // leaves every chip unselected.
    val count = lengthDays.coerceAtLeast(1)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (i in 0 until count) {
            val isSelected = value == i
            // The label is one-based with Persian digits, so index 2 shows day 3. It serves as
            // both the visible text and the accessibility description.
            val label = stringResource(R.string.plan_day, (i + 1).toString().toPersianDigits())
            Box(
                Modifier
                    .height(38.dp)
                    .widthIn(min = 52.dp)
                    .clip(HamsafarShapes.pill)
                    .background(if (isSelected) colors.primary else colors.surface)
                    .border(1.5.dp, if (isSelected) colors.primary else colors.border, HamsafarShapes.pill)
                    .clickable { onChange(i) }
                    .semantics { role = Role.Button; selected = isSelected; contentDescription = label }
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = if (isSelected) colors.onPrimary else colors.text,
                    fontWeight = FontWeight.Bold,
                    style = HamsafarType.label,
                )
            }
        }
    }
}

/** Picker for the range of time-of-day slots a plan spans. */
@Composable
fun SlotPicker(value: SlotRange, onTap: (Int) -> Unit) {
    val colors = HamsafarTheme.colors
    val rangeLabel = stringResource(R.string.plan_slot_range)
    // Both ends are nullable. The bar and any in-range styling appear only when both are set.
    val start = value.start
    val end = value.end

    // Layers: alternating per-slot tones, one continuous bar for the selection, and the
    // tappable slot cells on top.
    Box(
        Modifier
            .fillMaxWidth()
            .height(66.dp)
            .clip(HamsafarShapes.card)
            .border(1.5.dp, colors.border, HamsafarShapes.card)
            .semantics { contentDescription = rangeLabel },
    ) {
        // Background layer: one equal-weight cell per label, with odd indices tinted, giving
        // alternating tones.
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            SLOT_LABELS.forEachIndexed { i, _ ->
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(if (i % 2 == 1) colors.primaryTint else colors.surface),
                )
            }
        }
        // Drawn between the two rows so icons and labels stay above the bar.
        if (start != null && end != null) SelectionBar(start, end)
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            SLOT_LABELS.forEachIndexed { i, name ->
                val inRange = start != null && end != null && i in start..end
                // A single-slot selection is drawn as a soft fill, so its ink stays primary rather
                // than onPrimary. Only multi-slot ranges count as being on the bar.
                val onBar = inRange && start != end
                SlotCell(name, slotIcons[i], inRange, onBar) { onTap(i) }
            }
        }
    }
}

/**
 * One rounded bar covering slots [start]..[end]. A single slot is tone-on-tone with a ring
 * rather than a solid fill.
 */
@Composable
private fun SelectionBar(start: Int, end: Int) {
    val colors = HamsafarTheme.colors
    // Example: start 1 and end 2 give span 2, a leading spacer of weight 1 and a trailing spacer
    // of weight 3 − 2 = 1. The total weight of 4 matches the four cells.
    val span = end - start + 1
    val single = start == end
    Row(
        Modifier.fillMaxSize().padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Skipped at zero because Compose rejects non-positive weights.
        if (start > 0) Spacer(Modifier.weight(start.toFloat()))
        Box(
            Modifier
                .weight(span.toFloat())
                .fillMaxHeight()
                .padding(horizontal = 5.dp)
                .clip(HamsafarShapes.chip)
                .background(if (single) colors.primarySoft else colors.primary)
                .then(if (single) Modifier.border(1.dp, colors.primary, HamsafarShapes.chip) else Modifier),
        )
        // The same zero-weight guard applies at the right edge, when end is LAST_SLOT.
        if (LAST_SLOT - end > 0) Spacer(Modifier.weight((LAST_SLOT - end).toFloat()))
    }
}

/**
 * The RowScope receiver is needed for weight(1f), which keeps each cell the same width as its
 * background tone and bar segment.
 */
@Composable
private fun RowScope.SlotCell(name: String, icon: Int, inRange: Boolean, onBar: Boolean, onClick: () -> Unit) {
    val colors = HamsafarTheme.colors
    // onBar is checked first because every onBar cell is also inRange. Cells on a solid bar get
    // contrast ink, a single selected slot gets primary ink, and all others get normal text.
    val ink = when {
        onBar -> colors.onPrimary
        inRange -> colors.primary
        else -> colors.text
    }
    Column(
        Modifier
            .weight(1f)
            .fillMaxHeight()
            .clickable(onClick = onClick)
            .semantics { role = Role.Button; selected = inRange; contentDescription = name },
        // Small gap between the icon and the label, both centred vertically.
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The description is null because the Column's semantics already announce the slot name.
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(20.dp), tint = ink)
        Text(text = name, color = ink, style = HamsafarType.caption, fontWeight = FontWeight.Medium)
    }
}
