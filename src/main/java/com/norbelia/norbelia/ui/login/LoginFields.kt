/*
 * Renders a bordered, fixed-height single-line text input with its layout direction forced to
 * left-to-right and a muted hint shown while the value is empty. The caller owns the text: value
 * and onValueChange pass straight through to BasicTextField. Focus events and the keyboard inset
 * height feed one effect that asks the enclosing scrollable to reveal the field.
 */
package com.norbelia.norbelia.ui.login

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/** Single-line text field laid out left-to-right regardless of locale. */
@Composable
internal fun LtrField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    description: String,
    keyboard: KeyboardType,
    tag: String,
) {
    // The override applies only inside this block, so Start/End alignments and padding resolve as
    // left/right even in an RTL locale.
    androidx.compose.runtime.CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Ltr,
    ) {
        val bringIntoViewRequester = remember { BringIntoViewRequester() }
        // Set from onFocusEvent below and used as a key of the effect, so focus changes restart
        // it.
        var isFocused by remember { mutableStateOf(false) }
        // Read during composition, so the field recomposes as the keyboard inset changes; it is in
        // pixels and 0 while the keyboard is hidden.
        val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
        // Keep the focused field visible when the IME opens.
        LaunchedEffect(isFocused, imeBottom) {
            // The effect relaunches whenever either key changes. Gaining focus while the keyboard
            // is up (say imeBottom 840) requests at once; gaining focus with imeBottom 0 waits
            // until the inset grows.
            if (isFocused && imeBottom > 0) bringIntoViewRequester.bringIntoView()
        }
        val shape = HamsafarShapes.control
        // Clip and border come before padding, so the border is drawn on the outer 52dp edge and
        // the 16dp padding insets the text inside it.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = HamsafarType.base.copy(color = HamsafarTheme.colors.text),
            cursorBrush = SolidColor(HamsafarTheme.colors.primary),
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .bringIntoViewRequester(bringIntoViewRequester)
                .onFocusEvent { isFocused = it.isFocused }
                .clip(shape)
                .border(1.5.dp, HamsafarTheme.colors.border, shape)
                .padding(horizontal = 16.dp)
                .semantics { this.contentDescription = description }
                .testTag(tag),
            decorationBox = { inner ->
                // Placeholder sits at the end, typed text at the start.
                Box(modifier = Modifier.fillMaxSize()) {
                    // The hint is stacked under the inner field rather than replacing it, so the
                    // cursor still appears at the start while the hint shows.
                    if (value.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.CenterEnd,
                        ) {
                            Text(
                                text = placeholder,
                                color = HamsafarTheme.colors.muted,
                                style = HamsafarType.base,
                            )
                        }
                    }
                    // BasicTextField requires inner() to be invoked exactly once in the decoration
                    // box, so it stays outside the empty-value branch.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.CenterStart,
                    ) { inner() }
                }
            },
        )
    }
}
