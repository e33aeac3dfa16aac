/*
 * Collects a display name, cut to 30 characters, and passes its normalized form to the caller's
 * suspend onSave. Remembered state holds the text, a failure flag and a saving flag; the
 * normalized name gates the save button and is exactly what gets saved. Success calls onDone;
 * failure shows an error until the next edit.
 */
package com.norbelia.norbelia.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import com.norbelia.norbelia.R
import com.norbelia.norbelia.domain.isValidUsername
import com.norbelia.norbelia.domain.normalizeUsername
import com.norbelia.norbelia.ui.common.HsSheet
import com.norbelia.norbelia.ui.common.HsTextField
import com.norbelia.norbelia.ui.common.SheetActionPair
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

import kotlinx.coroutines.launch

/**
 * Longer input is truncated, not rejected: pasting 35 characters keeps only the first 30.
 */
private const val NAME_LIMIT = 30

/**
 * Sheet asking for the user's display name. Starts with the local label "همسفر";
 * saving normalizes the name and closes the sheet on success, or shows an error.
 */
@Composable
fun NameSheet(
    onSave: suspend (String) -> Unit,
    onDone: () -> Unit,
) {
    var name by remember { mutableStateOf("همسفر") }
    var failed by remember { mutableStateOf(false) }
    // True while onSave runs, so the save button stays disabled and a second tap cannot launch a
    // parallel save.
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Recomputed on each recomposition, so the value validated for the button is the one that gets
    // saved.
    val normalized = normalizeUsername(name)
    HsSheet(tag = "name_sheet", title = stringResource(R.string.name_sheet_title), onClose = onDone) {
        Text(stringResource(R.string.name_sheet_hint), color = HamsafarTheme.colors.muted, style = HamsafarType.body)
        HsTextField(
            value = name,
            onValueChange = {
                name = it.take(NAME_LIMIT)
                failed = false
            },
            modifier = Modifier.fillMaxWidth().testTag("name_sheet_field"),
        )
        if (failed) {
            Text(stringResource(R.string.name_sheet_failed), color = HamsafarTheme.colors.danger, style = HamsafarType.body)
        }
        SheetActionPair(
            primary = stringResource(R.string.name_sheet_save),
            cancel = stringResource(R.string.name_sheet_later),
            onPrimary = {
                scope.launch {
                    saving = true
                    // Any exception from onSave becomes a failure result instead of escaping the
                    // coroutine.
                    val result = runCatching { onSave(normalized) }
                    saving = false
                    // The sheet stays open on failure so the user can edit the name or retry.
                    if (result.isSuccess) onDone() else failed = true
                }
            },
            onCancel = onDone,
            primaryTag = "name_sheet_save",
            enabled = !saving && isValidUsername(normalized),
        )
    }
}
