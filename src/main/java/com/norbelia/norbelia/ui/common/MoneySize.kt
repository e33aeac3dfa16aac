package com.norbelia.norbelia.ui.common

import androidx.compose.ui.text.TextStyle
import com.norbelia.norbelia.ui.theme.HamsafarType

/**
 * The two money display sizes, as an enum so a treatment can't be hand-built inconsistently.
 * [Row] uses the amount style; [Stat] uses the number style.
 */
enum class MoneySize(val style: TextStyle) {
    /**
     * Callers choose a size rather than a raw TextStyle.
     */
    Row(HamsafarType.amount),
    Stat(HamsafarType.number),
}
