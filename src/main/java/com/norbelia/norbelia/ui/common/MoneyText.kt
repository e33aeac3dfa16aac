/*
 * Shows a money amount next to a localized currency unit on one baseline-aligned row. MoneyText
 * formats the Long with formatAmount, picks a size and passes the text and unit to StatNumber,
 * which lays out two Text elements. The Stat size falls back to Row when the formatted string is
 * too long.
 */
package com.norbelia.norbelia.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.domain.formatAmount
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/**
 * Limit on the formatted length for the Stat size, so a 10-character string is shown in Row size.
 */
private const val MONEY_STAT_MAX_CHARS = 9

/**
 * Число и единица в одной строке, выровненные по базовой линии.
 * Единица набрана подписью и чуть приглушена.
 */
@Composable
fun StatNumber(
    number: String,
    unit: String,
    modifier: Modifier = Modifier,
    size: MoneySize = MoneySize.Stat,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // alignByBaseline on both texts keeps the large number and the smaller caption unit on one
        // baseline.
        Text(number, style = size.style, color = HamsafarTheme.colors.text,
            modifier = Modifier.alignByBaseline())
        Text(unit, style = HamsafarType.caption, color = HamsafarTheme.colors.muted,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.alignByBaseline())
    }
}

/** Сумма с единицей валюты. Если в размере Stat текст длиннее MONEY_STAT_MAX_CHARS символов,
 *  сумма показывается размером Row. */
@Composable
fun MoneyText(
    amount: Long,
    modifier: Modifier = Modifier,
    size: MoneySize = MoneySize.Row,
) {
    val text = formatAmount(amount)
    // Length counts every character formatAmount returns. Only Stat can be downgraded, and any
    // other size passes through unchanged.
    val resolved = if (size == MoneySize.Stat && text.length > MONEY_STAT_MAX_CHARS) {
        MoneySize.Row
    } else {
        size
    }
    StatNumber(
        number = text, unit = stringResource(R.string.money_unit),
        modifier = modifier, size = resolved,
    )
}
