/*
 * Renders the debt and payment parts of the Expenses tab with Compose, plus its empty state.
 * DebtSection reads an ExpensesData snapshot and flags held by the caller. It either lists the
 * debts through DebtRows and DebtRow, or shows SettledCard when the list is empty. Settling and
 * undoing only call back to the caller, which owns the busy, leaving, undo and failure state.
 * PaymentSection lists payments and keeps one local piece of state: the id whose inline
 * RevertConfirm is open. SETTLE_MOTION_MS is the shared duration, so the section resize, the undo
 * bar and the row exit move in step.
 */
package com.norbelia.norbelia.ui.expenses

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Debt
import com.norbelia.norbelia.data.api.models.Payment
import com.norbelia.norbelia.data.expenses.ExpensesData
import com.norbelia.norbelia.domain.formatDayMonth
import com.norbelia.norbelia.ui.common.CelebrationBurst
import com.norbelia.norbelia.ui.common.emptyStateHeight
import com.norbelia.norbelia.ui.common.HsToggle
import com.norbelia.norbelia.ui.common.Mascot
import com.norbelia.norbelia.ui.common.MoneyText
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

import java.util.UUID

// Duration of the animated settle/undo motion.
private const val SETTLE_MOTION_MS = 240

/**
 * The debts section: a title row with the "Simplify debts" switch and its [SimplifyInfo]
 * explainer, status notes, the undo bar, and either the debt rows or the settled card.
 */
@Composable
fun DebtSection(
    data: ExpensesData,
    simplifyFailed: Boolean,
    onSimplifyChange: (Boolean) -> Unit,
    nameFor: (java.util.UUID) -> String,
    busy: Boolean = false,
    leaving: Debt? = null,
    settleFailed: Boolean = false,
    undo: Boolean = false,
    undoing: Boolean = false,
    onSettle: (Debt) -> Unit = {},
    onUndo: () -> Unit = {},
) {
    // Size changes and the undo bar animate rather than snapping.
    Column(
        modifier = Modifier
            .animateContentSize(tween(SETTLE_MOTION_MS))
            .testTag("expenses_debts"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Title row: the title takes all leftover width through weight(1f), pushing the label,
        // info and switch to the end.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SectionTitle(stringResource(R.string.expenses_debts_title), Modifier.weight(1f))
            Text(
                stringResource(R.string.expenses_simplify_label),
                color = HamsafarTheme.colors.muted, style = HamsafarType.caption,
            )
            SimplifyInfo()
            // The switch shows data.simplify but does not flip it itself; it reports the new value
            // to onSimplifyChange, so it only changes once the caller supplies new data.
            HsToggle(checked = data.simplify, onChange = onSimplifyChange,
                modifier = Modifier.padding(start = 8.dp).testTag("simplify_switch"))
        }
        // The explanatory note appears only while simplification is on.
        if (data.simplify) {
            Text(stringResource(R.string.expenses_simplify),
                color = HamsafarTheme.colors.muted,
                style = HamsafarType.caption.copy(lineHeight = 20.sp))
        }
        // Both failure notes come from caller flags and can show together, the simplify note
        // first.
        if (simplifyFailed) {
            Text(stringResource(R.string.expenses_simplify_failed),
                color = HamsafarTheme.colors.danger, style = HamsafarType.caption)
        }
        if (settleFailed) {
            Text(stringResource(R.string.expenses_settle_failed),
                modifier = Modifier.testTag("settle_failed"),
                color = HamsafarTheme.colors.danger, style = HamsafarType.caption)
        }
        // The undo bar expands and fades in when undo turns true and collapses when it turns
        // false, over the same duration as the section's size animation.
        AnimatedVisibility(undo,
            enter = expandVertically(tween(SETTLE_MOTION_MS)) + fadeIn(tween(SETTLE_MOTION_MS)),
            exit = shrinkVertically(tween(SETTLE_MOTION_MS)) + fadeOut(tween(SETTLE_MOTION_MS))) {
            // While undoing is true the undo action is disabled, so a second tap cannot start
            // another undo while the first is still running.
            UndoBar(onUndo = onUndo, enabled = !undoing)
        }
        // An empty debt list means everyone is settled, so the card replaces the rows entirely.
        if (data.debts.isEmpty()) {
            SettledCard()
        } else {
            DebtRows(data, nameFor, busy, leaving, onSettle)
        }
    }
}

/**
 * Renders each debt in list order, deciding per row whether it is visible and whether its settle
 * button is enabled.
 */
@Composable
private fun DebtRows(
    data: ExpensesData,
    nameFor: (java.util.UUID) -> String,
    busy: Boolean,
    leaving: Debt?,
    onSettle: (Debt) -> Unit,
) {
    // currentUserId may be null, and then no row can be settled.
    val me = data.currentUserId
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A row hides when leaving == d, so only the debt the caller marked as leaving runs the
        // exit animation; with leaving null every row stays shown. The index i is passed on to
        // DebtRow.
        data.debts.forEachIndexed { i, d ->
            // The row being settled animates out.
            AnimatedVisibility(
                visible = leaving != d,
                exit = shrinkVertically(tween(SETTLE_MOTION_MS)) +
                    fadeOut(tween(SETTLE_MOTION_MS)),
            ) {
                // Display names come from the caller's lookup for both sides of the debt.
                val from = nameFor(d.from); val to = nameFor(d.to)
                // Each person's avatar upload, if any.
                val fromAvatar = data.members.find { it.userId == d.from }?.avatarUploadId
                // find returns the first member with that id; a side with no matching member gets
                // a null avatar.
                val toAvatar = data.members.find { it.userId == d.to }?.avatarUploadId
                // Only the two sides of a debt may settle it.
                val canSettle = me != null && (d.from == me || d.to == me) && !busy
                // Worked case: with me = A and busy false, debts A→B and B→A get an enabled button
                // and a debt C→B a disabled one; once busy is true every button is disabled.
                DebtRow(from, to, fromAvatar, toAvatar, d.amount, i,
                    canSettle = canSettle, onSettle = { onSettle(d) })
            }
        }
    }
}

@Composable
private fun DebtRow(
    from: String,
    to: String,
    fromAvatar: java.util.UUID?,
    toAvatar: java.util.UUID?,
    amountToman: Long,
    idx: Int,
    canSettle: Boolean,
    onSettle: () -> Unit,
) {
    // The text column takes the leftover width between the two dots and the settle button.
    ListCard {
        // One person dot for each side of the debt.
        PersonDot(from, idx, fromAvatar)
        // Passing idx + 1 to the second dot means neighbouring rows share a value: row 0 uses 0
        // and 1, row 1 uses 1 and 2.
        PersonDot(to, idx + 1, toAvatar)
        Column(Modifier.weight(1f)) {
            // The debt line is kept to one line, and long names are cut with an ellipsis rather
            // than wrapping.
            Text(stringResource(R.string.expenses_debt_line, from, to),
                color = HamsafarTheme.colors.text, fontWeight = FontWeight.Bold, style = HamsafarType.body,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            MoneyText(amountToman)
        }
        // The button keeps a minimum width of 84 dp and stays in place when disabled; enabled
        // follows canSettle.
        TintButton(stringResource(R.string.expenses_settle), R.drawable.ic_hs_settle_swap,
            onClick = onSettle, enabled = canSettle,
            modifier = Modifier.widthIn(min = 84.dp).testTag("settle_button"))
    }
}

/**
 * A banner showing [message] with an undo action. [enabled] is false while the undo
 * request is in flight.
 */
@Composable
fun UndoBar(
    onUndo: () -> Unit,
    enabled: Boolean,
    message: String = stringResource(R.string.expenses_settled_done),
    tag: String = "undo",
) {
    // Test tags are built from tag, so the default gives "undo_bar" and "undo_button", and a
    // caller passing another tag gets matching names.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.control)
            .background(HamsafarTheme.colors.primaryTint)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("${tag}_bar"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The message takes the leftover width, which keeps the undo action at the end of the bar.
        Text(message, modifier = Modifier.weight(1f),
            color = HamsafarTheme.colors.primary, style = HamsafarType.caption)
        // Only the undo word is clickable, not the whole bar.
        Text(stringResource(R.string.expenses_undo),
            modifier = Modifier.clickable(enabled = enabled, onClick = onUndo)
                .testTag("${tag}_button"),
            color = HamsafarTheme.colors.primary,
            fontWeight = FontWeight.Bold,
            style = HamsafarType.caption)
    }
}

/**
 * Shown in place of the debt rows when data.debts is empty.
 */
@Composable
private fun SettledCard() {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.card)
            .background(HamsafarTheme.colors.surface)
            .border(1.dp, HamsafarTheme.colors.border, HamsafarShapes.card)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A celebration burst drawn over the settled check.
        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            // The check circle is the first child of the 44 dp box and CelebrationBurst the
            // second, so the burst draws on top of it at the same size.
            Box(Modifier.size(44.dp).clip(CircleShape)
                .background(HamsafarTheme.colors.successTint), contentAlignment = Alignment.Center) {
                Icon(
                    painter = painterResource(R.drawable.ic_hs_check),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = HamsafarTheme.colors.success,
                )
            }
            CelebrationBurst(modifier = Modifier.size(44.dp))
        }
        Text(stringResource(R.string.expenses_all_settled),
            color = HamsafarTheme.colors.text,
            fontWeight = FontWeight.Bold,
            style = HamsafarType.body)
    }
}

/**
 * The payment history: each row shows the two parties, the date and the amount, with a
 * revert link that opens an inline confirmation before calling [onRevert].
 */
@Composable
fun PaymentSection(
    payments: List<Payment>,
    nameFor: (java.util.UUID) -> String,
    onRevert: (java.util.UUID) -> Unit = {},
) {
    // The payment whose revert confirmation is open, if any.
    var pendingRevert by remember { mutableStateOf<java.util.UUID?>(null) }
    // pendingRevert is remembered across recompositions. Every payment gets its own card, and an
    // empty list leaves just the title.
    Column(
        modifier = Modifier.animateContentSize(tween(SETTLE_MOTION_MS)).testTag("expenses_payments"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionTitle(stringResource(R.string.expenses_payments_title))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        payments.forEach { p ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(HamsafarShapes.card)
                    .background(HamsafarTheme.colors.surface)
                    .border(1.dp, HamsafarTheme.colors.border, HamsafarShapes.card)
                    .padding(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.expenses_debt_line, nameFor(p.fromUser), nameFor(p.toUser)),
                            color = HamsafarTheme.colors.text,
                            style = HamsafarType.label)
                        Text(p.createdAt.toLocalDate().formatDayMonth(),
                            color = HamsafarTheme.colors.muted,
                            style = HamsafarType.caption)
                    }
                    MoneyText(p.amount)
                }
                // Only the payment whose id equals pendingRevert shows the confirmation. Tapping
                // another row's link replaces the value, so at most one confirmation is open at a
                // time.
                if (pendingRevert == p.id) {
                    // Yes calls onRevert with this payment's id and then closes the confirmation;
                    // No only closes it.
                    RevertConfirm(
                        onYes = { onRevert(p.id); pendingRevert = null },
                        onNo = { pendingRevert = null },
                    )
                } else {
                    // Tapping the link only opens the confirmation; onRevert is never called from
                    // here directly.
                    Text(stringResource(R.string.payment_revert),
                        modifier = Modifier.padding(top = 8.dp)
                            .clickable { pendingRevert = p.id }.testTag("payment_revert"),
                        color = HamsafarTheme.colors.primary,
                        fontWeight = FontWeight.Bold,
                        style = HamsafarType.caption)
                }
            }
        }
        }
    }
}

/** The inline revert confirmation shown under a payment row. */
@Composable
private fun RevertConfirm(onYes: () -> Unit, onNo: () -> Unit) {
    val c = HamsafarTheme.colors
    Column(
        Modifier
            .padding(top = 8.dp)
            .fillMaxWidth()
            .clip(HamsafarShapes.chip)
            .background(c.accentTint)
            .padding(12.dp),
    ) {
        // The title and body are joined with a single space into one text.
        Text(stringResource(R.string.payment_revert_title) + " " +
            stringResource(R.string.payment_revert_body),
            color = c.accentText,
            style = HamsafarType.label)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Confirm is filled with the accent colour and white text, cancel with the surface
            // colour and normal text; weight(1f) gives both buttons an equal share of the row.
            RevertButton(stringResource(R.string.payment_revert_yes), c.accent, Color.White,
                onYes, tag = "revert_yes", Modifier.weight(1f))
            RevertButton(stringResource(R.string.confirm_cancel), c.surface, c.text,
                onNo, tag = "revert_no", Modifier.weight(1f))
        }
    }
}

/**
 * A 40 dp tall tap target clipped to the chip shape; its width comes from the caller's modifier.
 */
@Composable
private fun RevertButton(
    label: String,
    fill: Color,
    ink: Color,
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier,
) {
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(HamsafarShapes.chip)
            .background(fill)
            .clickable(onClick = onClick)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = ink, style = HamsafarType.label, fontWeight = FontWeight.Bold)
    }
}

/** The empty Expenses tab: an add button unless the trip is closed, which shows a note instead. */
@Composable
fun EmptyExpenses(onAdd: () -> Unit, closed: Boolean = false) {
    // Fills the width at emptyStateHeight() and centres its content both ways.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(emptyStateHeight())
            .clip(HamsafarShapes.card)
            .background(HamsafarTheme.colors.surface)
            .border(1.dp, HamsafarTheme.colors.border, HamsafarShapes.card)
            .padding(24.dp)
            .testTag("expenses_empty"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Mascot()
        Text(stringResource(R.string.expenses_empty_title),
            color = HamsafarTheme.colors.text, style = HamsafarType.title, textAlign = TextAlign.Center)
        // When closed is true, the closed note replaces the usual empty-state body.
        Text(
            stringResource(if (closed) R.string.expenses_closed_note else R.string.expenses_empty_body),
            color = HamsafarTheme.colors.muted, style = HamsafarType.body, textAlign = TextAlign.Center,
        )
        // A closed trip gets no add button, so onAdd cannot fire in that case.
        if (!closed) {
            Row(
                Modifier.padding(top = 8.dp).fillMaxWidth().height(48.dp)
                    .clip(HamsafarShapes.control).background(HamsafarTheme.colors.primary)
                    .clickable(onClick = onAdd),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(painter = painterResource(R.drawable.ic_hs_add_expense), contentDescription = null,
                    modifier = Modifier.size(20.dp), tint = HamsafarTheme.colors.onPrimary)
                Text(stringResource(R.string.expenses_add_first), color = HamsafarTheme.colors.onPrimary,
                    fontWeight = FontWeight.Bold,
                    style = HamsafarType.body)
            }
        }
    }
}
