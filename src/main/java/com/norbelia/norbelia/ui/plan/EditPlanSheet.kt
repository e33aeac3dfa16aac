/*
 * Shows a sheet for editing one plan item, keeping the title, day and time range as local state
 * seeded from that item. Picker and text field callbacks update that state, and Save passes the
 * item id and the edited values to onSave. Remove calls onDelete with the item id. While saving is
 * true both actions are disabled, and error chooses which failure message appears.
 */
package com.norbelia.norbelia.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.PlanItem
import com.norbelia.norbelia.data.plan.SlotRange
import com.norbelia.norbelia.data.plan.tapSlot
import com.norbelia.norbelia.ui.common.HsSheet
import com.norbelia.norbelia.ui.common.HsTextField
import com.norbelia.norbelia.ui.common.SheetActionPair
import com.norbelia.norbelia.ui.common.SheetLabel
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import java.util.UUID

/**
 * Maximum title length in characters, enforced as the user types.
 */
private const val TITLE_LIMIT = 120

/**
 * Edit a plan activity.
 * Editable name + day + time range, plus Save / Cancel / Remove.
 */
@Composable
fun EditPlanSheet(
    item: PlanItem,
    lengthDays: Int,
    saving: Boolean,
    error: PlanEditError?,
    onClose: () -> Unit,
    onSave: (UUID, Int, Int?, Int?, String?) -> Unit,
    onDelete: (UUID) -> Unit,
) {
    // Keyed on item.id, so the fields re-seed when the sheet shows a different item but keep the
    // user's edits across recompositions for the same one.
    var title by remember(item.id) { mutableStateOf(item.title) }
    // A null dayIndex starts the picker on day 0.
    var selectedDay by remember(item.id) { mutableIntStateOf(item.dayIndex ?: 0) }
    // Either end may start out null when the item has no time set.
    var range by remember(item.id) { mutableStateOf(SlotRange(item.slotStart, item.slotEnd)) }

    HsSheet(title = stringResource(R.string.plan_edit_title), onClose = onClose, tag = "plan_edit_sheet") {
        Column {
            SheetLabel(stringResource(R.string.plan_name_label))
            // Truncates instead of rejecting, so pasting 130 characters keeps the first 120.
            HsTextField(
                title,
                { title = it.take(TITLE_LIMIT) },
                modifier = Modifier.padding(top = 8.dp).fillMaxWidth().testTag("plan_edit_name"),
            )
        }
        Column {
            SheetLabel(stringResource(R.string.plan_day_label), modifier = Modifier.padding(bottom = 8.dp))
            DayPicker(lengthDays, selectedDay) { selectedDay = it }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SheetLabel(stringResource(R.string.plan_time))
            // Each tap replaces the range with the result of tapSlot, given the current range and
            // the tapped slot.
            SlotPicker(range) { range = tapSlot(range, it) }
        }

        // PlanEditError.DELETE shows the delete message, and any other error shows the save
        // message.
        if (error != null) {
            Text(
                stringResource(
                    if (error == PlanEditError.DELETE) R.string.plan_delete_failed else R.string.plan_save_failed,
                ),
                style = HamsafarType.body,
                color = HamsafarTheme.colors.danger,
            )
        }

        // Only the saving flag gates Remove, so an item can still be removed while its title is
        // blank.
        DeleteButton(enabled = !saving, onDelete = { onDelete(item.id) })

        // Save needs a non-blank title. For example, with start 3 and end null both ends are sent
        // as null. A title of "Lunch " against a stored "Lunch" trims to an equal value, so null
        // is sent.
        SheetActionPair(
            primary = stringResource(R.string.plan_save),
            cancel = stringResource(R.string.plan_cancel),
            onPrimary = {
                // Only send the time range when both ends are set; only send the title when it changed.
                val hasRange = range.start != null && range.end != null
                onSave(
                    item.id,
                    selectedDay,
                    if (hasRange) range.start else null,
                    if (hasRange) range.end else null,
                    title.trim().takeIf { it != item.title },
                )
            },
            onCancel = onClose,
            primaryTag = "plan_edit_save",
            enabled = !saving && title.isNotBlank(),
        )
    }
}

/**
 * A full-width, 48dp danger-tinted row that works as the remove action.
 */
@Composable
private fun DeleteButton(enabled: Boolean, onDelete: () -> Unit) {
    val c = HamsafarTheme.colors
    // When disabled, the row is drawn at half opacity and clicks are ignored. Clipping before the
    // background makes the tint follow the control shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(HamsafarShapes.control)
            .background(c.dangerTint)
            .clickable(enabled = enabled, onClick = onDelete)
            .testTag("plan_edit_delete"),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the Text beside it already labels the
        // action.
        Icon(
            painterResource(R.drawable.ic_hs_trash),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = c.danger,
        )
        Text(
            stringResource(R.string.plan_remove),
            color = c.danger,
            fontWeight = FontWeight.Bold,
            style = HamsafarType.body,
        )
    }
}
