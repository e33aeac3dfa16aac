/*
 * Shows a digit string grouped in threes from the right, with a separator character and Persian
 * digits, while the stored text stays ungrouped. The offset mapping moves cursor positions across
 * the inserted separators.
 */
package com.norbelia.norbelia.ui.common

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.norbelia.norbelia.domain.toPersianDigits

object TomanGrouping : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        val grouped = StringBuilder()
        digits.forEachIndexed { i, c ->
            if (separatorBefore(i, digits.length)) grouped.append('\u066C')
            grouped.append(c)
        }
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                offset + (1 until offset).count { separatorBefore(it, digits.length) }

            override fun transformedToOriginal(offset: Int): Int =
                grouped.take(offset).count { it != '\u066C' }
        }
        return TransformedText(AnnotatedString(grouped.toString().toPersianDigits()), mapping)
    }

    /**
     * For length 7 this holds at indices 1 and 4.
     */
    private fun separatorBefore(index: Int, length: Int): Boolean =
        index > 0 && (length - index) % 3 == 0
}
