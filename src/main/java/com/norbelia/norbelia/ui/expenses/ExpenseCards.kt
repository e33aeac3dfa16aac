/*
 * Shared Compose building blocks for the expense screens: a bordered card row, a section heading,
 * an expense list row, a small member avatar and a tinted icon-and-label button. ExpenseRow draws
 * its content inside ListCard, so it gets the card's clipping, border, padding and vertical
 * centering. Each piece takes its colors and shapes from HamsafarTheme and its text styles from
 * HamsafarType.
 */
package com.norbelia.norbelia.ui.expenses

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Expense
import com.norbelia.norbelia.domain.formatDayMonth
import com.norbelia.norbelia.ui.common.MemberAvatar
import com.norbelia.norbelia.ui.common.MoneyText
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import java.util.UUID

/**
 * The content lambda runs in RowScope, so children such as ExpenseRow's text column can use
 * weight. The caller's modifier comes before the fixed chain, so a click modifier passed in acts
 * on the whole card area.
 */
@Composable
fun ListCard(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // Clip comes before background and border so both follow the card shape. Padding comes last,
    // so the 12dp inset sits inside the border.
    Row(
        modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.card)
            .background(HamsafarTheme.colors.surface)
            .border(1.dp, HamsafarTheme.colors.border, HamsafarShapes.card)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, color = HamsafarTheme.colors.text, style = HamsafarType.section, modifier = modifier)
}

@Composable
fun ExpenseRow(expense: Expense, payer: String, onClick: (() -> Unit)? = null) {
    // The click handler and the "expense_row" test tag are added only together, so a lookup by
    // that tag finds only rows that can be tapped.
    val clickModifier = if (onClick != null) {
        Modifier.clickable(onClick = onClick).testTag("expense_row")
    } else {
        Modifier
    }
    ListCard(clickModifier) {
        // Wallet icon tile at the start of the row.
        Box(
            Modifier
                .size(46.dp)
                .clip(HamsafarShapes.tile)
                .background(HamsafarTheme.colors.primarySoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painterResource(R.drawable.ic_hs_expenses_wallet),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = HamsafarTheme.colors.primary,
            )
        }
        // Weight 1f gives the text column whatever width the icon tile, amount and chevron leave
        // over, so a long title is cut with an ellipsis and does not push the amount off the row.
        Column(Modifier.weight(1f)) {
            Text(expense.title, color = HamsafarTheme.colors.text, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = HamsafarType.body)
            // The subtitle fills the expenses_paid_on string with the payer name and the expense's
            // creation date, turned into a local date and formatted as day and month.
            Text(
                stringResource(R.string.expenses_paid_on, payer, expense.createdAt.toLocalDate().formatDayMonth()),
                color = HamsafarTheme.colors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = HamsafarType.caption,
            )
        }
        MoneyText(expense.amount)
        Icon(painterResource(R.drawable.ic_hs_chevron_back), contentDescription = null, modifier = Modifier.size(16.dp), tint = HamsafarTheme.colors.icon)
    }
}

/**
 * The avatar text is the first character of the trimmed name, so " team" becomes "t". A blank or
 * empty name falls back to a fixed character, so the avatar never shows empty text.
 */
@Composable
fun PersonDot(name: String, index: Int, uploadId: UUID? = null) {
    MemberAvatar(uploadId, name.trim().take(1).ifEmpty { "\u060c" }, index, 32.dp, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
}

/**
 * Here icon is a drawable resource id and iconSize is a count of dp. The onClick default does
 * nothing.
 */
@Composable
fun TintButton(
    label: String,
    icon: Int,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
    iconSize: Int = 16,
    labelStyle: TextStyle = HamsafarType.label,
) {
    // When disabled, the whole button fades to 60% alpha and clickable(enabled = false) ignores
    // taps. spacedBy with CenterHorizontally keeps the icon and label centered if the modifier
    // makes the button wider than its content.
    Row(
        modifier
            .height(36.dp)
            .alpha(if (enabled) 1f else 0.6f)
            .clip(HamsafarShapes.control)
            .background(HamsafarTheme.colors.primaryTint)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(iconSize.dp), tint = HamsafarTheme.colors.primary)
        Text(label, color = HamsafarTheme.colors.primary, fontWeight = FontWeight.Bold, style = labelStyle)
    }
}
