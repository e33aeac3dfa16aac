/*
 * Renders a sheet for composing a poll and hands the finished request to the caller.
 * CreatePollSheet owns one PollDraft in remembered state. The question field, options editor,
 * multiple-vote toggle and deadline picker each read the current draft or one of its fields and
 * report edits back as a new copy. Every edit therefore flows through one assignment that
 * recomposes the sheet. The caller supplies the creating and failed flags, and the submit button
 * turns the draft into a PollCreate using the current time before calling onSubmit.
 */
package com.norbelia.norbelia.ui.polls

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.PollCreate
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.ChoicePill
import com.norbelia.norbelia.ui.common.HsSheet
import com.norbelia.norbelia.ui.common.HsTextField
import com.norbelia.norbelia.ui.common.HsToggle
import com.norbelia.norbelia.ui.common.SheetLabel
import com.norbelia.norbelia.ui.common.SheetPrimaryButton
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

import java.time.OffsetDateTime

/**
 * Poll composer: a question, 2–6 options, a multiple-vote toggle and a deadline preset. Submission
 * is enabled only while the draft can be submitted and no creation is in progress.
 */
@Composable
fun CreatePollSheet(
    creating: Boolean,
    failed: Boolean,
    onSubmit: (PollCreate) -> Unit,
    onClose: () -> Unit,
) {
    // remember keeps the draft only across recompositions; if the sheet leaves composition, it
    // starts again from an empty PollDraft(). Each edit assigns a whole new value, and that
    // assignment is what triggers recomposition.
    var draft by remember { mutableStateOf(PollDraft()) }

    HsSheet(title = stringResource(R.string.polls_create), onClose = onClose, tag = "create_poll_sheet") {
        Column {
            SheetLabel(stringResource(R.string.poll_question))
            HsTextField(
                value = draft.question,
                onValueChange = { draft = draft.copy(question = it) },
                placeholder = stringResource(R.string.poll_question_hint),
                height = 48.dp,
                borderWidth = 1.dp,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                    .testTag("poll_question"),
            )
        }

        // The editor receives the whole draft rather than the option list, because adding,
        // removing and editing options are draft operations that return a replaced draft.
        OptionsEditor(draft = draft, onChange = { draft = it })

        MultipleToggle(checked = draft.multiple, onChange = { draft = draft.copy(multiple = it) })

        DeadlinePicker(selected = draft.deadline, onSelect = { draft = draft.copy(deadline = it) })

        // A failure only adds this message. It does not disable the button, so the user can retry
        // with the same draft once creating is false again.
        if (failed) {
            Text(stringResource(R.string.poll_create_failed), color = HamsafarTheme.colors.danger, style = HamsafarType.body)
        }

        // The button stays disabled whenever the draft reports it cannot submit, and also while
        // the caller reports creating. At click time the current moment is read and passed to
        // toCreate. A null result sends nothing to onSubmit.
        SheetPrimaryButton(
            label = stringResource(R.string.polls_create),
            enabled = draft.canSubmit && !creating,
            onClick = {
                draft.toCreate(OffsetDateTime.now())?.let(onSubmit)
            },
            tag = "poll_submit",
        )
    }
}

/**
 * Holds no state of its own: it renders draft.options and reports every change as a whole new
 * draft through onChange.
 */
@Composable
private fun OptionsEditor(
    draft: PollDraft,
    onChange: (PollDraft) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SheetLabel(stringResource(R.string.poll_options))
        // Each row's callbacks capture its index, so editing the second row calls setOption(1,
        // text) and removing it calls removeOption(1). number is the 1-based position in Persian
        // digits, used only in the remove icon's accessibility label; index 0 gives the digit for
        // 1.
        draft.options.forEachIndexed { index, option ->
            val number = (index + 1).toString().toPersianDigits()
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                HsTextField(
                    value = option,
                    onValueChange = { onChange(draft.setOption(index, it)) },
                    height = 44.dp,
                    borderWidth = 1.dp,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("poll_option_$index"),
                )
                // Remove buttons appear only while more than two options exist, so this screen
                // never offers a way below two. With exactly two rows, neither row shows the
                // button.
                if (draft.options.size > 2) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clickable { onChange(draft.removeOption(index)) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_hs_close),
                            contentDescription = stringResource(R.string.poll_option_remove, number),
                            modifier = Modifier.size(16.dp),
                            tint = HamsafarTheme.colors.muted,
                        )
                    }
                }
            }
        }
        // The add row is shown only below six options. At five options, one add produces six and
        // the row disappears on the next recomposition.
        if (draft.options.size < 6) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier
                    .height(40.dp)
                    .clickable { onChange(draft.addOption()) }
                    .testTag("poll_add_option"),
            ) {
                // The icon has no description because the text beside it already labels the
                // clickable row.
                Icon(
                    painter = painterResource(R.drawable.ic_hs_add),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = HamsafarTheme.colors.primary,
                )
                Text(stringResource(R.string.poll_add_option), color = HamsafarTheme.colors.primary, fontWeight = FontWeight.Bold, style = HamsafarType.body)
            }
        }
    }
}

/**
 * The bordered row has no click handler of its own; only the HsToggle reacts to taps, so tapping
 * the label text changes nothing.
 */
@Composable
private fun MultipleToggle(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val colors = HamsafarTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.control)
            .border(1.dp, colors.border, HamsafarShapes.control)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.poll_multiple), color = colors.text, fontWeight = FontWeight.Bold, style = HamsafarType.body)
            Text(stringResource(R.string.poll_multiple_hint), color = colors.muted, style = HamsafarType.caption)
        }
        HsToggle(checked = checked, onChange = onChange, modifier = Modifier.testTag("poll_multiple"))
    }
}

@Composable
private fun DeadlinePicker(
    selected: PollDeadline,
    onSelect: (PollDeadline) -> Unit,
) {
    Column {
        SheetLabel(stringResource(R.string.poll_deadline), modifier = Modifier.padding(bottom = 8.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Draws one pill per enum constant, in declaration order. The selected pill is found
            // by equality with the current value, so exactly one pill is highlighted.
            PollDeadline.entries.forEach { deadline ->
                ChoicePill(
                    label = stringResource(deadline.labelRes()),
                    selected = deadline == selected,
                    onClick = { onSelect(deadline) },
                )
            }
        }
    }
}

/**
 * The when has no else branch, so adding a PollDeadline constant stops compilation until it is
 * given a label here.
 */
private fun PollDeadline.labelRes(): Int =
    when (this) {
        PollDeadline.HOUR -> R.string.poll_deadline_hour
        PollDeadline.DAY -> R.string.poll_deadline_day
        PollDeadline.THREE_DAYS -> R.string.poll_deadline_three_days
    }
