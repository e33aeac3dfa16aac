/*
 * Shows a row where the user types a packing item title and taps a button to submit it, while the
 * caller reports progress through the adding and failed flags. AddPackingRow holds the title text
 * and a sent flag. TitleField edits that text, and AddButton hands it to onAdd. A tap marks sent,
 * and when the caller later drops adding, the effect clears the field on success or keeps it on
 * failure. Every edit is cut to TITLE_LIMIT characters.
 */
package com.norbelia.norbelia.ui.packing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

// Longest title the field accepts.
private const val TITLE_LIMIT = 120

/**
 * A compact title field and add button in a Row.
 */
@Composable
internal fun AddPackingRow(
    adding: Boolean,
    failed: Boolean,
    onAdd: (String) -> Unit,
) {
    // Held with remember, so the text lasts across recompositions but is not kept through a
    // configuration change.
    var title by remember { mutableStateOf("") }
    // True only for the add this composer sent, so the field reacts only to its own add finishing.
    var sent by remember { mutableStateOf(false) }
    // Clears the field once its own add completes; a failed add keeps the text.
    LaunchedEffect(adding, failed) {
        // The effect reruns only when adding or failed changes. Example: a tap sets sent; adding
        // turns true and the effect does nothing; adding turns false with failed false, so sent
        // resets and the title empties.
        if (sent && !adding) {
            sent = false
            if (!failed) title = ""
        }
    }
    // A title of only spaces trims to "" and leaves the button disabled. Disabling it while adding
    // stops a second tap from sending during an add.
    val enabled = title.trim().isNotEmpty() && !adding
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Truncates rather than rejects, so a pasted 130-character title keeps its first 120
        // characters.
        TitleField(title, onTitle = { title = it.take(TITLE_LIMIT) })
        AddButton(enabled) {
            sent = true
            // Sends the text as typed, untrimmed; trimming only decides whether the button is
            // enabled.
            onAdd(title)
        }
    }
}

@Composable
private fun RowScope.TitleField(
    title: String,
    onTitle: (String) -> Unit,
) {
    val colors = HamsafarTheme.colors
    val label = stringResource(R.string.packing_new)
    // weight(1f) gives the field all the row width left after the button.
    BasicTextField(
        value = title,
        onValueChange = onTitle,
        modifier =
            Modifier
                .weight(1f)
                .height(48.dp)
                .clip(HamsafarShapes.control)
                .background(colors.surface)
                .border(1.dp, colors.border, HamsafarShapes.control)
                .padding(horizontal = 16.dp)
                // Gives the field a label for TalkBack.
                .semantics(mergeDescendants = false) {
                    contentDescription = label
                }.testTag("packing_new"),
        textStyle = HamsafarType.base.copy(color = colors.text),
        singleLine = true,
        decorationBox = { inner ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                // The hint disappears at the first character, including a space.
                if (title.isEmpty()) {
                    Text(
                        text = stringResource(R.string.packing_new_hint),
                        color = colors.muted,
                        style = HamsafarType.base,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Drawn after the hint, so the cursor and text sit in the same box on top of it.
                inner()
            }
        },
    )
}

@Composable
private fun AddButton(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = HamsafarTheme.colors
    // clip comes before background and clickable, so both the fill and the press ripple follow the
    // rounded shape.
    Box(
        modifier =
            Modifier
                .height(48.dp)
                .alpha(if (enabled) 1f else 0.5f) // disabled is a fade plus an inert click
                .clip(HamsafarShapes.control)
                .background(colors.primary)
                .clickable(enabled = enabled, onClick = onClick)
                // Breathing room inside the button.
                .padding(horizontal = 20.dp)
                .testTag("packing_add"),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = stringResource(R.string.packing_add),
                style = HamsafarType.base,
                fontWeight = FontWeight.Bold,
                color = colors.onPrimary,
            )
            // Decorative only, with a null description, since the Text beside it already names the
            // action.
            Icon(
                painter = painterResource(R.drawable.ic_hs_add),
                contentDescription = null,
                tint = colors.onPrimary,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}
