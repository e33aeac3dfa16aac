package com.norbelia.norbelia.ui.trips

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.domain.meetTimeLabel
import com.norbelia.norbelia.ui.common.HsSheet
import com.norbelia.norbelia.ui.common.HsTextField
import com.norbelia.norbelia.ui.common.SheetActionPair
import com.norbelia.norbelia.ui.common.TimePickerDialog
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

import java.time.LocalDate

/**
 * The Create / Edit Trip sheet. An [HsSheet] holding a name input, a destination
 * input, a Jalali date-range picker, a scene picker, a free-text meetup-spot
 * input, a meetup-time picker, and the invite panel (edit mode only).
 *
 * The form state is a [TripDraft]; this file only renders it. Save is disabled
 * until [TripDraft.problem] clears, and a failed save shows
 * [R.string.trip_form_failed] above the footer.
 *
 * @param editing the trip being edited, or null when creating.
 * @param state the invite/saving snapshot.
 * @param onSave commit the current draft.
 * @param onInvite fetch the shareable invite code — edit mode only.
 * @param onClose dismiss the sheet.
 */
@Composable
internal fun TripFormSheet(
    editing: Trip?,
    state: TripFormUiState,
    onSave: (TripDraft) -> Unit,
    onInvite: () -> Unit,
    onClose: () -> Unit,
) {
    // Seeded once per composition: with no key on remember, a later change to editing does not
    // reset the draft while the sheet stays shown. A new trip starts on today's date.
    var draft by remember {
        mutableStateOf(
            editing?.let { TripDraft.of(it) } ?: TripDraft(startDate = LocalDate.now()),
        )
    }

    HsSheet(
        title = stringResource(
            if (editing != null) R.string.trip_form_edit_title else R.string.trip_form_create_title,
        ),
        onClose = onClose,
        tag = "trip_form_sheet",
    ) {
        // Each edit replaces the whole draft with a copy, so TripFields never holds state of its
        // own.
        TripFields(draft = draft, onChange = { draft = it })
        // Shown only in edit mode, matching the edit-only contract of onInvite.
        if (editing != null) {
            InvitePanel(
                invite = state.invite,
                inviting = state.inviting,
                failed = state.inviteFailed,
                onCreate = onInvite,
            )
        }
        FormFooter(
            editing = editing != null,
            draft = draft,
            state = state,
            onSave = onSave,
            onClose = onClose,
        )
    }
}

/** The form's input column — name, destination, dates, scene, meetup spot, meet-time. */
@Composable
private fun TripFields(draft: TripDraft, onChange: (TripDraft) -> Unit) {
    // Copy, never mutate: TripDraft is an immutable data class.
    LabeledInput(
        label = stringResource(R.string.trip_form_name),
        value = draft.name,
        onValueChange = { onChange(draft.copy(name = it)) },
        placeholder = stringResource(R.string.trip_form_name_hint),
        tag = "trip_name",
    )
    LabeledInput(
        label = stringResource(R.string.trip_form_destination),
        value = draft.destination,
        onValueChange = { onChange(draft.copy(destination = it)) },
        placeholder = stringResource(R.string.trip_form_destination_hint),
        tag = "trip_destination",
    )

    Column {
        Text(
            text = stringResource(R.string.trip_form_dates),
            color = HamsafarTheme.colors.text,
            fontWeight = FontWeight.Bold,
            style = HamsafarType.body,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // Start and length arrive together and go into one copy, so the draft never holds a new
        // start with the old length.
        JalaliRangePicker(
            start = draft.startDate,
            lengthDays = draft.lengthDays,
            onChange = { start, lengthDays ->
                onChange(draft.copy(startDate = start, lengthDays = lengthDays))
            },
        )
    }

    ScenePicker(
        selected = draft.scene,
        onSelect = { onChange(draft.copy(scene = it)) },
    )

    LabeledInput(
        label = stringResource(R.string.trip_form_meet),
        value = draft.meetLabel,
        onValueChange = { onChange(draft.copy(meetLabel = it)) },
        placeholder = stringResource(R.string.trip_form_meet_hint),
        tag = "trip_meet",
    )

    // A null time means no meetup time is set, and the clear action below sends null back.
    MeetTimeField(draft.meetTime) { onChange(draft.copy(meetTime = it)) }
}

/**
 * The meetup-time picker — a tappable row that opens the shared [TimePickerDialog],
 * with a clear action once set.
 */
@Composable
private fun MeetTimeField(time: String?, onChange: (String?) -> Unit) {
    val colors = HamsafarTheme.colors
    // The picker seeds from the stored literal so an edit reopens where it was.
    val (seedHour, seedMinute) = splitMeetTime(time)
    // Both onDone and onDismiss reset this flag, so the dialog closes on either path and can be
    // opened again by tapping the row.
    var picking by remember { mutableStateOf(false) }
    if (picking) {
        TimePickerDialog(
            title = stringResource(R.string.time_picker_title),
            initialHour = seedHour,
            initialMinute = seedMinute,
            onConfirm = { hour, minute ->
                picking = false
                onChange(formatMeetTime(hour, minute))
            },
            onCancel = { picking = false },
        )
    }
    Column {
        Text(
            text = stringResource(R.string.trip_form_meet_time),
            color = colors.muted,
            style = HamsafarType.fieldLabel,
        )
        Row(
            modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clickable comes before padding, so the whole 52dp box takes taps, including its
            // inner padding.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp)
                    .background(colors.surface, HamsafarShapes.control)
                    .border(1.5.dp, colors.border, HamsafarShapes.control)
                    .clickable { picking = true }
                    .padding(horizontal = 16.dp)
                    .testTag("trip_meet_time"),
                contentAlignment = Alignment.CenterStart,
            ) {
                // When no time is set, the muted hint is shown instead of a formatted label.
                Text(
                    text = time?.let { meetTimeLabel(it) } ?: stringResource(R.string.trip_form_meet_time_hint),
                    color = if (time != null) colors.text else colors.muted,
                    style = HamsafarType.base,
                )
            }
            // The clear action appears only once a time is set. Clearing sends null, which brings
            // the hint back.
            if (time != null) {
                Text(
                    text = stringResource(R.string.trip_form_meet_time_clear),
                    color = colors.danger,
                    fontWeight = FontWeight.Bold,
                    style = HamsafarType.caption,
                    modifier = Modifier.clickable { onChange(null) }.testTag("trip_meet_time_clear"),
                )
            }
        }
    }
}

/** A field label over a one-line [HsTextField] — the form's labeled-input shape. */
@Composable
private fun LabeledInput(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    tag: String,
) {
    Column {
        Text(
            text = label,
            color = HamsafarTheme.colors.muted,
            style = HamsafarType.fieldLabel,
        )
        HsTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            modifier = Modifier.padding(top = 8.dp).fillMaxWidth().testTag(tag),
        )
    }
}

/**
 * The footer: the validation/save-failure line above the save/cancel pair.
 * Save stays disabled until [TripDraft.problem] clears — and while a save is
 * in flight, so a double tap cannot fire two requests.
 */
@Composable
private fun FormFooter(
    editing: Boolean,
    draft: TripDraft,
    state: TripFormUiState,
    onSave: (TripDraft) -> Unit,
    onClose: () -> Unit,
) {
    // Read once, so the message line and the save button's enabled state come from the same
    // validation result.
    val problem = draft.problem
    // Branch order matters: a save failure wins over the validation nudge, so at most one line
    // shows.
    when {
        // A failure message always shows — even on a pristine form.
        state.saveFailed -> Text(
            text = stringResource(R.string.trip_form_failed),
            color = HamsafarTheme.colors.danger,
            style = HamsafarType.body,
        )
        // The validation nudge waits until something is typed: a pristine form is not "wrong".
        problem != null && (draft.name.isNotEmpty() || draft.destination.isNotEmpty()) ->
            Text(
                text = stringResource(problemText(problem)),
                color = HamsafarTheme.colors.muted,
                style = HamsafarType.body,
            )
    }
    // The last argument enables save only when the draft is valid and no save is running. The save
    // lambda passes the draft from the current composition.
    SheetActionPair(
        stringResource(if (editing) R.string.trip_form_save else R.string.trip_form_create),
        stringResource(R.string.trip_form_cancel),
        { onSave(draft) },
        onClose,
        "trip_save",
        problem == null && !state.saving,
    )
}

/** A [TripProblem] to the locale string that words it. */
private fun problemText(problem: TripProblem): Int = when (problem) {
    // An exhaustive when with no else, so adding a TripProblem value fails to compile until it is
    // given a string here.
    TripProblem.NAME -> R.string.trip_form_problem_name
    TripProblem.DESTINATION -> R.string.trip_form_problem_destination
    TripProblem.DAYS -> R.string.trip_form_problem_days
}
