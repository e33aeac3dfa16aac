/*
 * Lets a member join a group by typing or pasting an invite code. A caption link opens a dialog.
 * On confirm, the input is cleaned by cleanInviteCode, checked against a minimum length, and
 * passed to whatever callback an ancestor provides through LocalJoinByCode. The open flag, the
 * typed text and the error flag live only in local Compose state.
 */
package com.norbelia.norbelia.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/**
 * Checked after cleaning, so dashes, spaces and direction marks don't count; "ab-c 12" cleans to
 * "abc12", five characters, and is rejected.
 */
private const val MIN_CODE_LENGTH = 6

/** Callback that joins a group by its cleaned invite code; does nothing unless provided. */
val LocalJoinByCode: ProvidableCompositionLocal<(String) -> Unit> = compositionLocalOf { { _: String -> } }

/** Shared joiner: takes a code or the code embedded in an invite URL. */
fun cleanInviteCode(raw: String): String {
    // The capture stops at the next slash, '?', '#' or whitespace, and only the first match is
    // used. For example, input ending in /join/Ab-C12D3?ref=1 yields "Ab-C12D3".
    val embedded = Regex("""/join/([^/?#\s]+)""").find(raw)?.groupValues?.get(1)
    // If there is no /join/ segment, the whole input is treated as the code.
    val t = embedded ?: raw
    // strip quirks of pasted codes (spaces, dashes, invisible direction marks)
    val invisible = setOf('-', '\u200C', '\u200E', '\u200F')
    // Lowercasing comes last, so codes compare case-insensitively; the example above becomes
    // "abc12d3", seven characters, which passes the length check.
    return t.filterNot { it.isWhitespace() || it in invisible }.lowercase()
}

/** Let a member enroll with a group code pasted from somewhere. */
@Composable
fun JoinCodeLink(modifier: Modifier = Modifier) {
    val c = HamsafarTheme.colors
    val join = LocalJoinByCode.current
    // Held with remember, so it survives recomposition but not a configuration change.
    var showing by remember { mutableStateOf(false) }
    Text(
        stringResource(R.string.join_code_link),
        modifier = modifier
            .clickable { showing = true }
            .padding(vertical = 4.dp)
            .testTag("join_code_link"),
        style = HamsafarType.caption,
        color = c.primary,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
    if (showing) {
        // These are remembered inside the showing branch, so they leave composition when the
        // dialog closes and start empty and error-free each time it reopens.
        var code by remember { mutableStateOf("") }
        // Set only when a confirmed code is too short, and cleared on any edit, so the message
        // goes away as soon as the user types.
        var error by remember { mutableStateOf(false) }
        // Dismissing by tapping outside or by Cancel only closes the dialog; the callback runs
        // only from the confirm button.
        AlertDialog(
            onDismissRequest = { showing = false },
            title = { Text(stringResource(R.string.join_code_title), style = HamsafarType.sheetTitle) },
            text = {
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // The field is laid out left-to-right whatever the surrounding layout
                    // direction, so the code stays in typing order.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it; error = false },
                        singleLine = true,
                        label = { Text(stringResource(R.string.join_code_hint)) },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
                        isError = error,
                        supportingText = if (error) ({ Text(stringResource(R.string.auth_error_generic), style = HamsafarType.caption) }) else null,
                        modifier = Modifier.testTag("join_code_input"),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val clean = cleanInviteCode(code)
                        if (clean.length < MIN_CODE_LENGTH) error = true
                        else { showing = false; join(clean) }
                    },
                    modifier = Modifier.testTag("join_code_go"),
                ) { Text(stringResource(R.string.join_code_go), fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showing = false }) { Text(stringResource(R.string.context_cancel)) }
            },
        )
    }
}
