package com.norbelia.norbelia.ui.common

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.domain.toEnglishDigits

/**
 * The shared money-entry field for Toman amounts. It owns the "type a number" contract:
 *
 * - digits only — any typed separator/letters are stripped on the way in;
 * - pasted Latin or Persian digits are normalized;
 * - leading zeros are dropped and at most 12 digits are kept;
 * - the input is displayed grouped by [TomanGrouping].
 *
 * The forwarding callback is wrapped in `remember(onValueChange)`, so it stays stable across
 * recompositions.
 *
 * [height]/[borderWidth] pass straight through to [HsTextField].
 */
@Composable
fun MoneyField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "۰",
    enabled: Boolean = true,
    height: Dp = 52.dp,
    borderWidth: Dp = 1.5.dp,
) {
    // The Number keyboard is only a hint. Pasted or hardware input can still carry other
    // characters, which forward strips.
    val keyboard = KeyboardOptions(keyboardType = KeyboardType.Number)
    // Keep `forward` stable per callback so HsTextField's recomposition skips are real.
    val forward = remember(onValueChange) {
        { input: String ->
            onValueChange(
                input.toEnglishDigits()
                    .filter { it.isDigit() }
                    .trimStart('0')
                    .take(MAX_MONEY_DIGITS),
            )
        }
    }
    // Every edit is normalized first, because isDigit() also accepts Persian digits. Zeros are
    // trimmed before the 12-digit cap so they don't use it up. "۰۰۱۲۳" becomes "123", and "000"
    // becomes "", which shows the placeholder.
    HsTextField(
        value = value,
        onValueChange = forward,
        modifier = modifier,
        ltr = true,
        placeholder = placeholder,
        height = height,
        borderWidth = borderWidth,
        keyboardOptions = keyboard,
        enabled = enabled,
        visualTransformation = TomanGrouping,
    )
}

// Upper bound on the digits an amount may have.
private const val MAX_MONEY_DIGITS = 12

// The Persian thousands separator and its cadence.
private const val SEPARATOR = '٬' // U+066C ARABIC THOUSANDS SEPARATOR
private const val GROUP = 3              // digits per group, right to left
