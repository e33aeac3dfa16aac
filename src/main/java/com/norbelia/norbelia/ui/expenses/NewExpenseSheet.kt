/*
 * Renders a sheet for creating or editing a shared expense: a title, an amount, a payer, and how
 * the amount is split among the selected members, plus a two-step delete in edit mode.
 * NewExpenseSheet holds one ExpenseDraft in remembered state. Every child picker receives the
 * current draft and reports edits by handing a modified copy back through onChange, which replaces
 * that state and triggers recomposition. Validation is read from draft.problem on each composition
 * and controls both the inline error line and whether submit is enabled; the payload is built by
 * draft.toCreate() only when submit is tapped. Saving and deleting are delegated to the caller,
 * which reports progress and failure back through saving and saveFailed.
 */
package com.norbelia.norbelia.ui.expenses

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Expense
import com.norbelia.norbelia.data.api.models.ExpenseCreate
import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.memberLabel
import com.norbelia.norbelia.domain.formatToman
import com.norbelia.norbelia.domain.formatTomanWords
import com.norbelia.norbelia.domain.parseTomanInput
import com.norbelia.norbelia.ui.common.HsSheet
import com.norbelia.norbelia.ui.common.HsTextField
import com.norbelia.norbelia.ui.common.MoneyField
import com.norbelia.norbelia.ui.common.SheetLabel
import com.norbelia.norbelia.ui.common.SheetPrimaryButton
import com.norbelia.norbelia.ui.common.SheetTabs
import com.norbelia.norbelia.ui.common.ChoicePill
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

import java.util.UUID

/**
 * Add-expense sheet: the manual tab is live, the receipt-scan tab shows a
 * "coming soon" note.
 *
 * [onSubmit] receives the [ExpenseCreate] built from a valid draft; the submit
 * button is disabled while the draft has a problem or a save is running.
 *
 * [expense] switches the sheet to edit mode: the same layout, payload and
 * validation, but seeded from the saved expense and offering [onDelete].
 */
@Composable
fun NewExpenseSheet(
    members: List<Member>,
    currentUserId: UUID,
    saving: Boolean,
    saveFailed: Boolean,
    onSubmit: (ExpenseCreate) -> Unit,
    onClose: () -> Unit,
    expense: Expense? = null,
    onDelete: (() -> Unit)? = null,
) {
    // The draft is remembered without keys, so it is seeded only on first composition. An edit
    // starts from draftOf(expense); a new expense starts with the current user as payer and every
    // member selected. Later changes to members or expense do not reseed it.
    var draft by remember {
        mutableStateOf(
            expense?.let { draftOf(it) }
                ?: ExpenseDraft(
                    payerId = currentUserId,
                    selected = members.map { it.userId },
                ),
        )
    }
    // The delete-confirmation flag lives here and is passed down to DeleteExpense, which changes
    // it only through onAsk and onNo.
    var confirming by remember { mutableStateOf(false) }
    var tab by remember { mutableIntStateOf(0) } // receipt tab is never offered to edits
    // This is recomputed from the current draft on every recomposition, so the error text and the
    // submit button's enabled state always match what the fields show.
    val problem = draft.problem

    HsSheet(
        title =
            stringResource(
                if (expense != null) R.string.expense_edit_title else R.string.new_expense_title,
            ),
        onClose = onClose,
        tag = "new_expense_sheet",
    ) {
        // The tab strip is shown only for new expenses. In edit mode, tab keeps its initial 0, so
        // the manual form is always shown.
        if (expense == null) {
            SheetTabs(
                tabs =
                    listOf(
                        stringResource(R.string.new_expense_tab_manual) to R.drawable.ic_hs_expenses_wallet,
                        stringResource(R.string.new_expense_tab_receipt) to R.drawable.ic_hs_receipt_camera,
                    ),
                selected = tab,
                onSelect = { tab = it },
            )
        }

        // Returning early from the sheet content skips the form, the messages and the submit
        // button, so nothing can be submitted from the receipt tab.
        if (tab == 1) {
            ReceiptSoon()
            return@HsSheet
        }

        FormFields(
            draft = draft,
            members = members,
            currentUserId = currentUserId,
            onChange = { draft = it },
        )

        // The problem message appears only after a title or an amount has been typed, so a fresh,
        // empty form shows no error. The submit button stays disabled either way, because enabled
        // checks problem alone.
        if (problem != null && (draft.title.isNotBlank() || draft.amountText.isNotBlank())) {
            Text(
                text = problemText(problem),
                color = HamsafarTheme.colors.danger,
                style = HamsafarType.body,
            )
        }
        // This failure line depends only on the caller's flag, not on the draft, so it stays
        // visible until the caller passes saveFailed as false.
        if (saveFailed) {
            Text(
                text = stringResource(R.string.new_expense_failed),
                color = HamsafarTheme.colors.danger,
                style = HamsafarType.body,
                modifier = Modifier.testTag("new_expense_error"),
            )
        }

        // onClick calls toCreate() on the draft as it is at tap time. A null result sends nothing,
        // so onSubmit only ever receives a built ExpenseCreate.
        SheetPrimaryButton(
            label =
                stringResource(
                    if (expense != null) R.string.expense_save_changes else R.string.new_expense_submit,
                ),
            icon = R.drawable.ic_hs_check,
            enabled = problem == null && !saving,
            onClick = { draft.toCreate()?.let(onSubmit) },
            tag = "new_expense_submit",
        )

        // Delete is offered only when an expense is being edited and the caller has also supplied
        // onDelete. Its buttons share the saving flag as their busy state.
        if (expense != null && onDelete != null) {
            DeleteExpense(
                confirming = confirming,
                busy = saving,
                onAsk = { confirming = true },
                onYes = onDelete,
                onNo = { confirming = false },
            )
        }
    }
}

/** The receipt-scan tab: a "coming soon" note. */
@Composable
private fun ReceiptSoon() {
    // This placeholder has no actions and never reads or changes the draft.
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.new_expense_soon_title),
            color = HamsafarTheme.colors.text,
            style = HamsafarType.section,
        )
        Text(
            text = stringResource(R.string.new_expense_soon_body),
            color = HamsafarTheme.colors.muted,
            style = HamsafarType.body.copy(lineHeight = 24.sp),
            textAlign = TextAlign.Center,
        )
    }
}

// --------------------------------------------------------------- form fields

@Composable
private fun FormFields(
    draft: ExpenseDraft,
    members: List<Member>,
    currentUserId: UUID,
    onChange: (ExpenseDraft) -> Unit,
) {
    // Title
    Column(horizontalAlignment = Alignment.Start) {
        // Each field below writes back a copy of the draft with one property replaced; the draft
        // itself is never mutated, and the parent stores whatever copy it receives.
        SheetLabel(stringResource(R.string.new_expense_title_field))
        HsTextField(
            value = draft.title,
            onValueChange = { onChange(draft.copy(title = it)) },
            placeholder = stringResource(R.string.new_expense_title_hint),
            modifier = Modifier.padding(top = 8.dp).fillMaxWidth().testTag("new_expense_title"),
        )
    }

    // Amount + Tomans-in-words
    Column(horizontalAlignment = Alignment.Start) {
        SheetLabel(stringResource(R.string.new_expense_amount))
        // The field keeps the raw typed text in amountText. The parsed value is read separately
        // through draft.amount.
        MoneyField(
            value = draft.amountText,
            onValueChange = { onChange(draft.copy(amountText = it)) },
            modifier = Modifier.padding(top = 8.dp).fillMaxWidth().testTag("new_expense_amount"),
        )
        // When the typed text does not yield an amount, draft.amount is null and the generic help
        // line is shown instead of the amount in words.
        Text(
            text = draft.amount?.let(::formatTomanWords) ?: stringResource(R.string.new_expense_amount_help),
            color = HamsafarTheme.colors.muted,
            style = HamsafarType.caption,
            modifier = Modifier.padding(top = 4.dp),
        )
    }

    // Paid-by
    PayerPicker(draft, members, currentUserId, onChange)

    // Split
    SplitPicker(draft, members, currentUserId, onChange)
}

/**
 * Shows one pill per member; the pill whose userId equals draft.payerId is selected, and tapping
 * another pill replaces payerId. The payer is picked independently of the split selection, and
 * nothing here requires the payer to be one of the selected participants.
 */
@Composable
private fun PayerPicker(
    draft: ExpenseDraft,
    members: List<Member>,
    currentUserId: UUID,
    onChange: (ExpenseDraft) -> Unit,
) {
    Column(horizontalAlignment = Alignment.Start) {
        SheetLabel(stringResource(R.string.new_expense_payer))
        FlowRow(
            modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            members.forEach { member ->
                val name = memberName(member, currentUserId)
                ChoicePill(
                    label = name,
                    selected = draft.payerId == member.userId,
                    onClick = { onChange(draft.copy(payerId = member.userId)) },
                )
            }
        }
    }
}

@Composable
private fun SplitPicker(
    draft: ExpenseDraft,
    members: List<Member>,
    currentUserId: UUID,
    onChange: (ExpenseDraft) -> Unit,
) {
    // equalShares() is computed once per composition and then looked up per member. Only checked
    // rows read an entry; unchecked rows get null and show a dash.
    val equal = draft.equalShares()

    // Split mode tabs, then the select-all row.
    Column {
        // Tab 0 means an equal split and tab 1 an unequal one. Switching only flips draft.unequal,
        // so shares already typed into shareText are kept and reappear when switching back.
        SheetTabs(
            tabs =
                listOf(
                    stringResource(R.string.new_expense_equal) to null,
                    stringResource(R.string.new_expense_unequal) to null,
                ),
            selected = if (draft.unequal) 1 else 0,
            onSelect = { onChange(draft.copy(unequal = it == 1)) },
        )
        SelectAllRow(draft, members, onChange)
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        members.forEachIndexed { index, member ->
            val checked = member.userId in draft.selected
            val name = memberName(member, currentUserId)
            // Unchecking a member removes its id. Checking one rebuilds the list in members order:
            // with members A, B, C and selected [A, C], checking B gives [A, B, C] rather than [A,
            // C, B]. The rebuild also drops any selected id that is no longer in members. A
            // member's typed share stays in shareText after it is unchecked, and each edit adds or
            // replaces that member's entry in the map.
            ParticipantRow(
                name = name,
                index = index,
                avatarUploadId = member.avatarUploadId,
                checked = checked,
                shareText = draft.shareText[member.userId].orEmpty(),
                unequal = draft.unequal,
                equalShare = if (checked) equal[member.userId] else null,
                onToggle = {
                    // Re-adding keeps the members' order.
                    val selected =
                        if (checked) draft.selected - member.userId
                        else members.map { it.userId }.filter { it in draft.selected || it == member.userId }
                    onChange(draft.copy(selected = selected))
                },
                onShareChange = { onChange(draft.copy(shareText = draft.shareText + (member.userId to it))) },
            )
        }

        // Unequal: the remainder hint + one-tap rest split.
        if (draft.unequal && draft.amount != null) {
            // The remainder row appears only in unequal mode with a parsable amount. A null
            // remaining value is shown as zero.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text =
                        stringResource(
                            R.string.new_expense_remaining,
                            formatToman(draft.remaining ?: 0L),
                        ),
                    color = HamsafarTheme.colors.muted,
                    style = HamsafarType.body,
                    modifier = Modifier.weight(1f),
                )
                // The split-rest action appears only when draft.canSplitRest is true, and a tap
                // replaces the whole draft with withRestSplit().
                if (draft.canSplitRest) {
                    Text(
                        text = stringResource(R.string.new_expense_split_rest),
                        color = HamsafarTheme.colors.primary,
                        style = HamsafarType.label.copy(fontWeight = FontWeight.Bold),
                        modifier =
                            Modifier
                                .clip(HamsafarShapes.chip)
                                .background(HamsafarTheme.colors.primaryTint)
                                .clickable { onChange(draft.withRestSplit()) }
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                                .testTag("split_rest"),
                    )
                }
            }
        }
    }
}

/** Select/clear-all toggle + the split help note that shares its row. */
@Composable
private fun SelectAllRow(
    draft: ExpenseDraft,
    members: List<Member>,
    onChange: (ExpenseDraft) -> Unit,
) {
    // This compares counts only, so it is true whenever selected has as many entries as members,
    // for example 3 of 3.
    val allSelected = draft.selected.size == members.size
    Row(
        modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(R.string.new_expense_split_help),
            color = HamsafarTheme.colors.muted,
            style = HamsafarType.caption,
            modifier = Modifier.weight(1f),
        )
        // The same link toggles between two actions. When all members are selected it clears the
        // list to empty; otherwise it selects every member in members order, discarding the
        // previous order.
        Text(
            text =
                stringResource(
                    if (allSelected) R.string.new_expense_clear_all else R.string.new_expense_select_all,
                ),
            color = HamsafarTheme.colors.primary,
            style = HamsafarType.caption.copy(fontWeight = FontWeight.Bold),
            modifier =
                Modifier.clickable {
                    onChange(
                        draft.copy(
                            selected = if (allSelected) emptyList() else members.map { it.userId },
                        ),
                    )
                },
        )
    }
}

/** One participant: checkbox · avatar · name · share. */
@Composable
private fun ParticipantRow(
    name: String,
    index: Int,
    avatarUploadId: UUID?,
    checked: Boolean,
    shareText: String,
    unequal: Boolean,
    equalShare: Long?,
    onToggle: () -> Unit,
    onShareChange: (String) -> Unit,
) {
    // In unequal mode the share field is shown on every row, but it is disabled and drawn at half
    // opacity for unchecked members. In equal mode the row shows the computed share, or a dash
    // when there is none.
    val c = HamsafarTheme.colors
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(HamsafarShapes.tile)
                .background(c.surface)
                .border(1.dp, c.border, HamsafarShapes.tile)
                .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CheckSquare(checked = checked, label = name, onToggle = onToggle)
            PersonDot(name, index, avatarUploadId)
            Text(
                text = name,
                color = c.text,
                style = HamsafarType.base.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier.weight(1f),
            )
            if (unequal) {
                // The field edits the raw share string stored in the draft's shareText. Parsing
                // happens further down and is used only for the words line.
                MoneyField(
                    value = shareText,
                    onValueChange = onShareChange,
                    enabled = checked,
                    modifier = Modifier.width(128.dp).alpha(if (checked) 1f else 0.5f),
                    height = 36.dp,
                    borderWidth = 1.dp,
                )
            } else if (equalShare != null) {
                Text(
                    text = formatToman(equalShare),
                    color = c.text,
                    style = HamsafarType.body.copy(fontWeight = FontWeight.Bold),
                )
            } else {
                Text(text = "—", color = c.muted, style = HamsafarType.body)
            }
        }
        // The typed share is parsed on every composition. The words line appears only in unequal
        // mode, for a checked row, and when the text parses; otherwise no line is added.
        val typed = parseTomanInput(shareText)
        if (unequal && checked && typed != null) {
            // The typed share in words, below the field.
            Text(
                text = formatTomanWords(typed),
                color = c.muted,
                style = HamsafarType.caption,
                textAlign = TextAlign.End,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            )
        }
    }
}

/**
 * A check square: `primary` fill + ✓ when selected, an outline when not.
 */
@Composable
private fun CheckSquare(
    checked: Boolean,
    label: String,
    onToggle: () -> Unit,
) {
    // The square's fill, border and tick follow the checked flag passed in, so it holds no state
    // of its own.
    val c = HamsafarTheme.colors
    val shape = RoundedCornerShape(5.dp)
    // toggleable ignores the new value it offers and calls onToggle, which works out the change
    // from the caller's current checked state. The semantics label gives this box the member's
    // name for accessibility, so the tick icon inside has no description of its own.
    Box(
        modifier =
            Modifier
                .size(20.dp)
                .clip(shape)
                .background(if (checked) c.primary else c.surface)
                .border(1.5.dp, if (checked) c.primary else c.borderStrong, shape)
                .toggleable(value = checked, role = Role.Checkbox, onValueChange = { onToggle() })
                .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            Icon(
                painter = painterResource(R.drawable.ic_hs_check),
                contentDescription = null,
                tint = c.onPrimary,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}

// --------------------------------------------------------------------- labels

@Composable
private fun problemText(p: ExpenseProblem): String =
    when (p) {
        // This when is an expression over the enum, so adding an ExpenseProblem value fails to
        // compile until a string is mapped here.
        ExpenseProblem.TITLE -> stringResource(R.string.new_expense_problem_title)
        ExpenseProblem.AMOUNT -> stringResource(R.string.new_expense_problem_amount)
        ExpenseProblem.PARTICIPANTS -> stringResource(R.string.new_expense_problem_participants)
        ExpenseProblem.SHARE_MISSING -> stringResource(R.string.new_expense_problem_share_missing)
        ExpenseProblem.SHARE_TOTAL -> stringResource(R.string.new_expense_problem_share_total)
    }

@Composable
private fun memberName(
    member: Member,
    currentUserId: UUID,
): String =
    when {
        // The current user is always shown with the "you" string, whatever memberLabel would
        // return. Other members fall back to the unknown-member string when memberLabel returns
        // null.
        member.userId == currentUserId -> stringResource(R.string.new_expense_you)
        else -> memberLabel(member) ?: stringResource(R.string.expenses_member_unknown)
    }

/** Edit-mode only: two-step delete, ask first, then confirm or cancel. */
@Composable
private fun DeleteExpense(
    confirming: Boolean,
    busy: Boolean,
    onAsk: () -> Unit,
    onYes: () -> Unit,
    onNo: () -> Unit,
) {
    val c = HamsafarTheme.colors
    // In the first state, a full-width outlined button only calls onAsk. Once the parent sets
    // confirming, the button is replaced by a tinted panel offering confirm and cancel.
    if (!confirming) {
        Box(
            contentAlignment = Alignment.Center,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(HamsafarShapes.control)
                    .border(1.5.dp, c.borderStrong, HamsafarShapes.control)
                    .clickable(onClick = onAsk)
                    .testTag("expense_delete"),
        ) {
            Text(
                text = stringResource(R.string.expense_delete),
                color = c.accentText,
                style = HamsafarType.base.copy(fontWeight = FontWeight.Bold),
            )
        }
    } else {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(HamsafarShapes.control)
                    .background(c.accentTint)
                    .padding(12.dp),
        ) {
            Text(
                text = stringResource(R.string.expense_delete_confirm),
                color = c.accentText,
                style = HamsafarType.label,
            )
            Row(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Confirm is disabled while busy, so onDelete cannot fire during a running save.
                // Cancel stays enabled and only resets confirming through onNo.
                DeleteButton(
                    stringResource(R.string.expense_delete_yes),
                    c.accent,
                    Color.White,
                    !busy,
                    onYes,
                    "expense_delete_yes",
                    Modifier.weight(1f),
                )
                DeleteButton(
                    stringResource(R.string.confirm_cancel),
                    c.surface,
                    c.text,
                    true,
                    onNo,
                    "expense_delete_no",
                    Modifier.weight(1f),
                )
            }
        }
    }
}

/** One confirm-row button; flex must be applied from the outside. */
@Composable
private fun DeleteButton(
    label: String,
    fill: Color,
    ink: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier,
) {
    // The modifier has no default because callers pass Modifier.weight(1f), which exists only
    // inside a RowScope and so cannot be applied here. When disabled, the button keeps its
    // colours; clickable simply stops reacting to taps.
    Box(
        contentAlignment = Alignment.Center,
        modifier =
            modifier
                .height(40.dp)
                .clip(HamsafarShapes.chip)
                .background(fill)
                .clickable(enabled = enabled, onClick = onClick)
                .testTag(tag),
    ) {
        Text(
            text = label,
            color = ink,
            style = HamsafarType.label.copy(fontWeight = FontWeight.Bold),
        )
    }
}
