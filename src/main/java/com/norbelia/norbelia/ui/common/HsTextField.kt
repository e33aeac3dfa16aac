/*
 * A single-line themed text input built on BasicTextField. A remembered interaction source reports
 * focus, and focus switches the border to the primary color. The layout direction around the field
 * is forced to left-to-right when ltr is set. A placeholder is drawn under the editable text while
 * the value is empty.
 */
package com.norbelia.norbelia.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/** Single-line input control: 52dp tall by default, 1.5dp border, 16dp horizontal padding. */
@Composable
fun HsTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    ltr: Boolean = false,
    borderColor: Color = HamsafarTheme.colors.border,
    textColor: Color = HamsafarTheme.colors.text,
    placeholder: String = "",
    height: Dp = 52.dp,
    borderWidth: Dp = 1.5.dp,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    enabled: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    val colors = HamsafarTheme.colors
    // Remembered so the same source survives recompositions; a new one on each pass would lose the
    // focus state read on the next line.
    val interaction = remember { MutableInteractionSource() }
    // Each focus change recomposes the field, and the decoration box then picks the border color
    // from it.
    val focused by interaction.collectIsFocusedAsState()
    // ltr = false does not force right-to-left; it keeps whatever direction the surrounding
    // composition already has.
    val dir = if (ltr) LayoutDirection.Ltr else LocalLayoutDirection.current

    // TextAlign.Start and Alignment.CenterStart resolve against this direction, so with ltr = true
    // on a right-to-left screen the text, cursor and placeholder sit on the left.
    CompositionLocalProvider(LocalLayoutDirection provides dir) {
        // The caller's modifier goes on the text field itself, while the height, background and
        // border come from the decoration Box inside it.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            readOnly = readOnly,
            singleLine = true,
            textStyle = HamsafarType.base.copy(color = textColor, textAlign = TextAlign.Start),
            cursorBrush = SolidColor(colors.primary),
            interactionSource = interaction,
            keyboardOptions = keyboardOptions,
            visualTransformation = visualTransformation,
            modifier = modifier,
            decorationBox = { inner ->
                Box(
                    modifier = Modifier
                        .height(height)
                        .background(colors.surface, HamsafarShapes.control)
                        .border(
                            borderWidth,
                            if (focused) colors.primary else borderColor,
                            HamsafarShapes.control,
                        )
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // With the default empty placeholder nothing is drawn, even when the value is
                    // empty.
                    if (value.isEmpty() && placeholder.isNotEmpty()) {
                        Text(placeholder, color = colors.muted, style = HamsafarType.base)
                    }
                    // The decoration box must call the inner text field exactly once; it is the
                    // editable text, drawn after and so over the placeholder.
                    inner()
                }
            },
        )
    }
}
