/*
 * Builds a bottom sheet for adding a plan item, with a title field, optional day and slot choices,
 * an error line and a submit/cancel pair. AddPlanSheet owns all editable state and passes values
 * and change callbacks down. ScheduleFields shows the free day and slot pickers, and KnownTime
 * shows a fixed start with only the hour chips, which are drawn by SlotChips. Once the user asks
 * to change the time, the sheet stays in the picker view. Submitting reports the trimmed title and
 * sends the day and slots only when both slot edges are set.
 */
package com.norbelia.norbelia.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.plan.SLOT_LABELS
import com.norbelia.norbelia.data.plan.SlotRange
import com.norbelia.norbelia.data.plan.tapSlot
import com.norbelia.norbelia.data.plan.toggleSlot
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.HsSheet
import com.norbelia.norbelia.ui.common.HsTextField
import com.norbelia.norbelia.ui.common.SheetActionPair
import com.norbelia.norbelia.ui.common.SheetLabel
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/**
 * Highest slot index, so SlotChips draws four chips, 0 through 3; SLOT_LABELS must have at least
 * four entries or the label lookups throw.
 */
private const val LAST_SLOT = 3
/**
 * Typed titles are cut to this many characters in onValueChange, so a 130-character paste keeps
 * only the first 120.
 */
private const val TITLE_LIMIT = 120

/**
 * Sheet for adding a plan item: a title plus an optional day and slot range.
 * The day and slots are only submitted when both slot edges are set.
 */
@Composable
fun AddPlanSheet(
    lengthDays: Int,
    initialTitle: String,
    initialDay: Int = 0,
    initialSlots: SlotRange = SlotRange(null, null),
    adding: Boolean,
    error: Boolean,
    onClose: () -> Unit,
    onSubmit: (title: String, dayIndex: Int?, slotStart: Int?, slotEnd: Int?) -> Unit,
) {
    // These remember calls have no keys, so the initial values are read only on first composition;
    // later changes to initialTitle, initialDay or initialSlots don't reset what the user has
    // edited.
    var title by remember { mutableStateOf(initialTitle) }
    var day by remember { mutableIntStateOf(initialDay) }
    var slots by remember { mutableStateOf(initialSlots) }
    // Show the day/time pickers when no start is known yet, or once the
    // user taps "change time".
    var editingTime by remember { mutableStateOf(initialSlots.start == null) }

    // Content is laid out in order: title, then either the pickers or the fixed-time view, then
    // the optional error, then the action buttons.
    HsSheet(
        title = stringResource(R.string.plan_add),
        onClose = onClose,
        tag = "plan_add_sheet",
    ) {
        Column {
            SheetLabel(stringResource(R.string.plan_what))
            HsTextField(
                value = title,
                onValueChange = { title = it.take(TITLE_LIMIT) },
                placeholder = stringResource(R.string.plan_title_hint),
                modifier = Modifier.padding(top = 8.dp).fillMaxWidth().testTag("plan_add_title"),
            )
        }

        // With a known start, show it as fixed and ask only for the hours.
        val start = slots.start
        // Copying slots.start into a local val lets the else branch pass it as a non-null Int.
        // Nothing sets editingTime back to false, so after "change" the pickers stay for the life
        // of this sheet.
        if (editingTime || start == null) {
            ScheduleFields(
                lengthDays = lengthDays,
                day = day,
                slots = slots,
                onDay = { day = it },
                onTap = { slots = tapSlot(slots, it) },
            )
        } else {
            // Here the hour chips use toggleSlot, while the picker branch uses tapSlot; each
            // reducer takes the current range and the tapped index and returns the new range.
            KnownTime(
                day = day,
                start = start,
                slots = slots,
                onToggle = { slots = toggleSlot(slots, it) },
                onChange = { editingTime = true },
            )
        }

        // Whether a submit failed is decided by the caller; the sheet only shows the message while
        // error is true.
        if (error) {
            Text(
                stringResource(R.string.plan_add_failed),
                style = HamsafarType.body,
                color = HamsafarTheme.colors.danger,
            )
        }

        // If only one slot edge is set, the day is dropped as well. For example, start=2 and
        // end=null submits (title, null, null, null) even though a day was chosen. The button is
        // disabled while the trimmed title is empty or a submit is in progress, which blocks
        // repeat taps.
        SheetActionPair(
            primary = stringResource(R.string.plan_submit),
            cancel = stringResource(R.string.plan_cancel),
            onPrimary = {
                val complete = slots.start != null && slots.end != null
                onSubmit(
                    title.trim(),
                    if (complete) day else null,
                    if (complete) slots.start else null,
                    if (complete) slots.end else null,
                )
            },
            onCancel = onClose,
            primaryTag = "plan_add_submit",
            enabled = title.trim().isNotEmpty() && !adding,
        )
    }
}

/** Day and slot pickers for when the schedule isn't known yet. */
@Composable
private fun ScheduleFields(
    lengthDays: Int,
    day: Int,
    slots: SlotRange,
    onDay: (Int) -> Unit,
    onTap: (Int) -> Unit,
) {
    val colors = HamsafarTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row {
            SheetLabel(stringResource(R.string.plan_schedule))
            Text(
                text = " " + stringResource(R.string.plan_optional),
                style = HamsafarType.body,
                color = colors.muted,
                fontWeight = FontWeight.Normal,
            )
        }
        Column {
            Text(
                text = stringResource(R.string.plan_day_label),
                style = HamsafarType.caption,
                color = colors.muted,
                modifier = Modifier.padding(bottom = 8.dp).fillMaxWidth(),
            )
            // The day value is passed in and out as the same Int index; the range it may take
            // depends on lengthDays and DayPicker.
            DayPicker(lengthDays = lengthDays, value = day, onChange = onDay)
        }
        // Taps go straight to onTap with the chip index; the new range comes from the parent's
        // reducer.
        SlotPicker(value = slots, onTap = onTap)
    }
}

/**
 * Shows the known day and start slot as a static pill with a "change" link,
 * and asks only for the [SLOT_LABELS] hours.
 */
@Composable
private fun KnownTime(
    day: Int,
    start: Int,
    slots: SlotRange,
    onToggle: (Int) -> Unit,
    onChange: () -> Unit,
) {
    val colors = HamsafarTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Day is zero-based, so day 0 is shown as the first day after adding one and
            // converting to Persian digits. The start index picks its label from SLOT_LABELS.
            Text(
                text = stringResource(R.string.plan_day_slot, (day + 1).toString().toPersianDigits(), SLOT_LABELS[start]),
                style = HamsafarType.body,
                color = colors.primary,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(colors.primaryTint)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
            // Tapping this only flips the parent's editingTime flag; it leaves the slots as they
            // are, so the pickers open on the current range.
            Text(
                text = stringResource(R.string.plan_change),
                style = HamsafarType.caption,
                color = colors.muted,
                textDecoration = TextDecoration.Underline,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(onClick = onChange).testTag("plan_change_time"),
            )
        }
        // The highlighted range comes from the same slots state, so the pill and chips always
        // reflect one SlotRange.
        SlotChips(slots = slots, onToggle = onToggle)
    }
}

/**
 * A row of slot chips; the chips from the range's start to its end
 * (inclusive) are highlighted. Tapping a chip passes its index to [onToggle].
 */
@Composable
private fun SlotChips(slots: SlotRange, onToggle: (Int) -> Unit) {
    val colors = HamsafarTheme.colors
    val start = slots.start
    val end = slots.end
    Column {
        SheetLabel(stringResource(R.string.plan_which_hours))
        // Each slot is a selectable chip with checkbox semantics.
        Row(
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .clip(HamsafarShapes.tile)
                .background(colors.bg)
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip is highlighted only when both edges are set and it lies in the inclusive
            // range. With start=1 and end=2, chips 1 and 2 are selected. If start is greater than
            // end, start..end is empty and no chip is selected.
            for (slot in 0..LAST_SLOT) {
                val selected = start != null && end != null && slot in start..end
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp)
                        .clip(HamsafarShapes.cell)
                        .background(if (selected) colors.primary else colors.bg)
                        .selectable(
                            selected = selected,
                            role = Role.Checkbox,
                            onClick = { onToggle(slot) },
                        )
                        .testTag("plan_slot_$slot"),
                    contentAlignment = Alignment.Center,
                ) {
                    // Label and text colour follow the same selected flag as the background, so a
                    // selected chip has onPrimary text on the primary colour.
                    Text(
                        text = SLOT_LABELS[slot],
                        style = HamsafarType.body,
                        color = if (selected) colors.onPrimary else colors.muted,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        // The hint is drawn below the chip row whatever the selection, including when no slot is
        // set.
        Text(
            text = stringResource(R.string.plan_which_hours_hint),
            style = HamsafarType.caption,
            color = colors.muted,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
