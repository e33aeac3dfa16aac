/*
 * Renders the settings and profile screen from one SettingsUiState and reports every user action
 * through callbacks, keeping only a sign-out confirmation flag of its own. SettingsScreen picks
 * between a loading view, a load error with retry, and the body. The body stacks the profile card,
 * the switch list and a sign-out button guarded by a confirm dialog. The avatar badge opens a
 * content picker, reads the chosen file on the IO dispatcher up to one byte past AVATAR_MAX_BYTES,
 * and passes its MIME type and bytes to onPickAvatar. Progress and errors then come back in
 * through the state fields.
 */
package com.norbelia.norbelia.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.domain.normalizeUsername
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.ConfirmDialog
import com.norbelia.norbelia.ui.common.HsTextField
import com.norbelia.norbelia.ui.common.LoadingState
import com.norbelia.norbelia.ui.common.MemberAvatar
import com.norbelia.norbelia.ui.common.ScreenHeader
import com.norbelia.norbelia.ui.common.bottomBarClearance
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings / profile screen.
 */
@Composable
fun SettingsScreen(
    state: SettingsUiState,
    onUsernameChanged: (String) -> Unit,
    onSaveUsername: () -> Unit,
    onDarkMode: (Boolean) -> Unit,
    onSignOut: () -> Unit,
    onRetry: () -> Unit,
    onBell: () -> Unit = {},
    onPickAvatar: (mimeType: String?, bytes: ByteArray) -> Unit = { _, _ -> },
    onRemoveAvatar: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The scroll modifier sits on the outermost column, so the header scrolls away with the
    // content rather than staying pinned.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState()),
    ) {
        ScreenHeader(stringResource(R.string.settings_title), onBell, false)
        // Loading is checked first, so if both loading and loadError are true the spinner is
        // shown, not the error.
        when {
            state.loading -> LoadingState()
            state.loadError -> LoadError(onRetry)
            else -> SettingsBody(
                state, onUsernameChanged, onSaveUsername, onDarkMode, onSignOut,
                onPickAvatar, onRemoveAvatar,
            )
        }
        // gap for the bottom nav.
        Spacer(Modifier.height(bottomBarClearance() - 16.dp))
    }
}

/**
 * Lays out the loaded profile, the switches and sign-out, with a spacedBy gap of 12dp between
 * them. This composable leaves composition whenever loading or loadError is set. The confirmation
 * flag it remembers is then dropped, so an open sign-out dialog closes if the screen starts
 * reloading.
 */
@Composable
private fun SettingsBody(
    state: SettingsUiState,
    onUsernameChanged: (String) -> Unit,
    onSaveUsername: () -> Unit,
    onDarkMode: (Boolean) -> Unit,
    onSignOut: () -> Unit,
    onPickAvatar: (String?, ByteArray) -> Unit,
    onRemoveAvatar: () -> Unit,
) {
    Column(
        Modifier.padding(horizontal = 16.dp).padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ProfileCard(state, onUsernameChanged, onSaveUsername, onPickAvatar, onRemoveAvatar)
        SwitchList(state, onDarkMode)
        // Plain remember, not rememberSaveable, so a configuration change such as rotation also
        // closes an open dialog.
        var confirmSignOut by remember { mutableStateOf(false) }
        SignOutButton { confirmSignOut = true }
        if (confirmSignOut) {
            // Confirm clears the flag before calling onSignOut, so the dialog is gone even if the
            // screen stays composed after signing out. Cancel only clears the flag.
            ConfirmDialog(
                title = stringResource(R.string.settings_sign_out_title),
                body = stringResource(R.string.settings_sign_out_body),
                confirmLabel = stringResource(R.string.settings_sign_out_yes),
                danger = true,
                onConfirm = { confirmSignOut = false; onSignOut() },
                onCancel = { confirmSignOut = false },
            )
        }
    }
}

/**
 * Builds the card from the avatar down to the username field. Every value is read from state, and
 * every edit is reported through the callbacks.
 */
@Composable
private fun ProfileCard(
    state: SettingsUiState,
    onUsernameChanged: (String) -> Unit,
    onSaveUsername: () -> Unit,
    onPickAvatar: (String?, ByteArray) -> Unit,
    onRemoveAvatar: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.card)
            .background(HamsafarTheme.colors.surface)
            .border(1.dp, HamsafarTheme.colors.border, HamsafarShapes.card)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // take(1) of an empty string is empty, so when both the saved username and the display
        // name are blank, the single-character fallback is shown instead.
        Avatar(
            // Initial from the saved username, falling back to the display name.
            initial = state.savedUsername.ifBlank {state.displayName}.take(1).ifEmpty {"،"},
            uploadId = state.avatarUploadId,
            busy = state.avatarBusy,
            progress = state.avatarProgress,
            onPick = onPickAvatar,
        )
        // The remove action is shown only when a photo exists; while an upload is
        // in flight it is disabled so a removal can't race it.
        if (state.avatarUploadId != null) {
            Text(
                stringResource(R.string.settings_photo_remove),
                modifier = Modifier
                    .clickable(enabled = !state.avatarBusy, onClick = onRemoveAvatar)
                    .testTag("avatar_remove"),
                color = HamsafarTheme.colors.danger,
                style = HamsafarType.caption,
                fontWeight = FontWeight.Bold,
            )
        }
        // An avatar-pick error shows a localised inline message; nothing is rendered
        // when there is no error.
        state.avatarError?.let {
            Text(
                stringResource(avatarErrorText(it)),
                modifier = Modifier.testTag("avatar_error"),
                color = HamsafarTheme.colors.danger,
                style = HamsafarType.caption,
            )
        }
        // A non-blank email takes priority. Only when email is blank do the phone label and the
        // phone value, passed through toPersianDigits, appear.
        val isEmail = state.email.isNotBlank()
        LabeledField(
            stringResource(if (isEmail) {R.string.settings_email_label} else {R.string.settings_phone_label}),
        ) {
            // Because readOnly is set and onValueChange does nothing, this field can never change
            // state. It only displays the value.
            HsTextField(
                value = if (isEmail) {state.email} else {state.phone.toPersianDigits()},
                textColor = HamsafarTheme.colors.muted,
                onValueChange = {},
                // The read-only email/phone value is shown left-to-right.
                readOnly = true,
                ltr = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(if (isEmail) {"settings_email"} else {"settings_phone"}),
            )
        }
        // Username editing is the one editable field on the card. It and its save button are
        // described below.
        UsernameField(state, onUsernameChanged, onSaveUsername)
    }
}

/** Circular avatar with a camera badge at the bottom corner. */
@Composable
private fun Avatar(
    initial: String,
    uploadId: UUID?,
    busy: Boolean,
    progress: Float?,
    onPick: (mimeType: String?, bytes: ByteArray) -> Unit,
) {
    // The context and scope are captured for use inside the picker callback. A coroutine from
    // rememberCoroutineScope is cancelled when Avatar leaves composition. withContext then throws
    // on return instead of handing bytes to onPick.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Reads the picked image off the main thread and hands its MIME type and bytes to onPick.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // The same resolver both opens the stream and supplies getType. getType runs after the
            // read finishes, back on the scope's dispatcher.
            val resolver = context.contentResolver
            // The stream is closed by use even if reading fails. At most one byte past the size
            // limit is read, enough for onPick to refuse a larger file. A null stream or a failed
            // open or read reports nothing, while a null MIME type from getType is still passed on.
            scope.launch {
                withContext(Dispatchers.IO) {
                    try {
                        // A file of zero bytes still yields an empty array, and onPick is called
                        // with it. A file larger than the limit yields exactly AVATAR_MAX_BYTES +
                        // 1 bytes, so its size alone shows it is oversized without reading the
                        // rest.
                        resolver.openInputStream(it)?.use { stream -> stream.readAtMost(AVATAR_MAX_BYTES + 1) }
                    } catch (_: IOException) {
                        // A missing document surfaces as FileNotFoundException. That is an
                        // IOException, so it also ends here and no callback fires.
                        null
                    }
                }?.let { bytes -> onPick(resolver.getType(it), bytes) }
            }
        }
    }
    // MemberAvatar and the progress overlay share this fixed 96dp box. The overlay is drawn
    // second, so it covers the avatar while busy.
    Box(Modifier.padding(bottom = 4.dp).size(96.dp), contentAlignment = Alignment.Center) {
        MemberAvatar(
            uploadId = uploadId,
            initial = initial,
            colorIndex = 0,
            size = 96.dp,
            fontSize = 34.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // In-flight overlay: a circular progress centred on the busy avatar.
        if (busy) AvatarProgress(progress)
        // The camera badge is drawn last, so it stays above the progress overlay. absoluteOffset
        // ignores layout direction, so the 4dp shift is always right and down, even when
        // BottomStart resolves to the right corner in right-to-left layout. While busy the badge
        // fades to 0.6 and stops taking clicks, so no second pick can start. The picker is limited
        // to image MIME types.
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .absoluteOffset(x = 4.dp, y = 4.dp)
                .size(36.dp)
                .alpha(if (busy) 0.6f else 1f)
                .clip(CircleShape)
                .background(HamsafarTheme.colors.primary)
                .clickable(enabled = !busy) { picker.launch("image/*") }
                .testTag("avatar_camera"),
            contentAlignment = Alignment.Center,
        ) {
            // The content description gives the badge an accessible name, which it would otherwise
            // lack as a bare clickable box.
            Icon(
                painterResource(R.drawable.ic_hs_receipt_camera),
                contentDescription = stringResource(R.string.settings_photo_change),
                modifier = Modifier.size(16.dp),
                tint = HamsafarTheme.colors.onPrimary,
            )
        }
    }
}

/** A centred circular track/progress on the busy avatar. A fraction below 1 is
 *  determinate with the percentage inside; `null` or a complete fraction spins
 *  indeterminately. The trailing `%` sits after the Persian digits. */
@Composable
private fun AvatarProgress(progress: Float?) {
    // Example: 0.42 is determinate and shows 42. Both 1f and null fall to the spinner. Values
    // above 1 are also treated as complete.
    val determinate = progress != null && progress < 1f
    val a11y = stringResource(R.string.settings_photo_uploading)
    Box(
        Modifier
            .size(96.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.45f))
            // Labelled so screen readers announce the upload state.
            .semantics { contentDescription = a11y }
            .testTag("avatar_progress"),
        contentAlignment = Alignment.Center,
    ) {
        if (determinate) {
            // determinate is only true when progress is non-null, so this !! and the one below
            // rely on that check.
            CircularProgressIndicator(
                progress = { progress!! },
                modifier = Modifier.size(64.dp),
                color = Color.White,
                strokeWidth = 4.dp,
                trackColor = Color.White.copy(alpha = 0.30f),
            )
            // toInt truncates rather than rounds. Example: 0.999 shows 99, and the display only
            // reaches 100 by switching to the spinner at 1f.
            Text(
                (progress!! * 100).toInt().toString().toPersianDigits() + '٪',
                color = Color.White,
                style = HamsafarType.label,
                fontWeight = FontWeight.Bold,
            )
        } else {
            CircularProgressIndicator(
                modifier = Modifier.size(64.dp),
                color = Color.White,
                strokeWidth = 4.dp,
                trackColor = Color.White.copy(alpha = 0.30f),
            )
        }
    }
}

/** The localised message for an avatar-pick error. */
private fun avatarErrorText(error: AvatarError): Int = when (error) {
    // This when has no else branch, so any AvatarError value added later fails to compile until it
    // is mapped here.
    AvatarError.TYPE -> R.string.settings_photo_error_type
    AvatarError.SIZE -> R.string.settings_photo_error_size
    AvatarError.NETWORK -> R.string.settings_photo_error_network
    AvatarError.SERVER -> R.string.settings_photo_error_server
}

/** A bold label above a field. */
@Composable
private fun LabeledField(label: String, field: @Composable () -> Unit) {
    // Label and field are separated by an 8dp gap and stretched to the full width of the card.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            label,
            color = HamsafarTheme.colors.text,
            style = HamsafarType.body,
            fontWeight = FontWeight.Bold,
        )
        field()
    }
}

/** The username field with its save button and status line. */
@Composable
private fun UsernameField(
    state: SettingsUiState,
    onUsernameChanged: (String) -> Unit,
    onSaveUsername: () -> Unit,
) {
    // The label, then a row holding the editable field and an optional save button, then the
    // status line beneath.
    LabeledField(stringResource(R.string.settings_username_label)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The arguments are positional: value, change callback, modifier. weight(1f) gives
                // the field all the row width the save button does not take.
                HsTextField(
                    state.username,
                    onUsernameChanged,
                    Modifier
                        .weight(1f)
                        .testTag("settings_username"),
                )
                // The save button appears only when the normalized input differs from
                // savedUsername. An input that normalizes to the saved value therefore offers no
                // save, and once a save updates savedUsername the button disappears.
                if (normalizeUsername(state.username) != state.savedUsername) {
                    Box(
                        Modifier
                            .height(52.dp)
                            // Fade and lock while the save runs.
                            .alpha(if (state.savingUsername) 0.6f else 1f)
                            .clip(HamsafarShapes.control)
                            .background(HamsafarTheme.colors.primary)
                            .clickable(enabled = !state.savingUsername, onClick = onSaveUsername)
                            .padding(horizontal = 16.dp)
                            .testTag("settings_save_username"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            stringResource(R.string.settings_save),
                            color = HamsafarTheme.colors.onPrimary,
                            style = HamsafarType.body,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // The status line sits under the row, so showing or hiding it does not shift the field
            // or the button.
            UsernameMessage(state)
        }
    }
}

/** The username save status line. */
@Composable
private fun UsernameMessage(state: SettingsUiState) {
    // An error takes precedence over the saved confirmation. With neither set, nothing is rendered
    // and no space is kept.
    when {
        state.usernameError != null ->
            Text(
                stringResource(usernameErrorText(state.usernameError!!)),
                modifier = Modifier.testTag("settings_username_error"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        state.usernameSaved ->
            Text(
                stringResource(R.string.settings_username_saved),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
    }
}

/**
 * The load-failure view shows a message and a retry link that calls onRetry. It takes the place of
 * the body inside the scrolling column.
 */
@Composable
private fun LoadError(onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The message uses the onSurfaceVariant colour, so it reads as secondary text beneath the
        // header.
        Text(stringResource(R.string.settings_load_error), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // clickable is applied before padding, so the 8dp padding is inside the touch area and
        // enlarges the tap target.
        Text(
            stringResource(R.string.home_retry),
            modifier = Modifier.clickable(onClick = onRetry).padding(8.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Maps username errors to messages. NETWORK reuses the login screen's network string. As with the
 * avatar errors, this when has no else branch, so a new enum value must be mapped before the code
 * compiles.
 */
private fun usernameErrorText(error: UsernameError): Int = when (error) {
    UsernameError.INVALID -> R.string.settings_username_invalid
    UsernameError.NETWORK -> R.string.login_error_network
    UsernameError.SERVER -> R.string.settings_username_server
}

/** Reads up to [limit] bytes, or fewer at the end of the stream. */
private fun InputStream.readAtMost(limit: Int): ByteArray {
    // Example with limit 10000 and the standard 8192-byte buffer: the first request is for 8192
    // bytes and the next for at most 1808. Once 10000 bytes are collected the loop stops without
    // touching the rest of the stream.
    val out = ByteArrayOutputStream()
    val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
    while (out.size() < limit) {
        // Each request asks for at least one byte, because the loop runs only while out.size() is
        // below limit. read therefore returns either -1 or a positive count, and short reads
        // simply loop again.
        val read = read(chunk, 0, minOf(chunk.size, limit - out.size()))
        if (read < 0) break
        out.write(chunk, 0, read)
    }
    return out.toByteArray()
}
