/*
 * Renders the login step where the user enters a one-time code, built on a LoginUiState and
 * callbacks supplied by the caller. OtpCard reads the state, fills in the code automatically from
 * the dev code or from SmsCodeEffect, and stacks a change-phone link, headings, an optional dev
 * banner, CodeSection and ResendLine. The composables only report edits, verify, resend and
 * edit-phone taps through the callbacks. The caller must update LoginUiState for the screen to
 * change, because none of these composables keeps state of its own. formatMinutesSeconds turns the
 * resend countdown into mm:ss text.
 */
package com.norbelia.norbelia.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.norbelia.norbelia.R
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import com.norbelia.norbelia.ui.theme.Estedad

/**
 * Expected number of code characters. It only decides whether the verify button is enabled;
 * CodeField itself accepts input of any length.
 */
private const val CODE_LENGTH = 5
/**
 * Divisor that splits the countdown seconds into minutes and remaining seconds in
 * formatMinutesSeconds.
 */
private const val SECONDS_PER_MINUTE = 60

/** The OTP card: a "change phone" link, the heading + note, a dev-mode code chip,
 *  the code field, the verify button, and the resend-with-timer line. */
@Composable
fun OtpCard(
    state: LoginUiState,
    onCodeChanged: (String) -> Unit,
    onVerify: () -> Unit,
    onResend: () -> Unit,
    onEditPhone: () -> Unit,
) {
    val colors = HamsafarTheme.colors
    // A null codeSentTo becomes an empty string, so the sent-to line still renders rather than
    // failing.
    val phone = state.codeSentTo.orEmpty().toPersianDigits()

    // Prefill the code from the dev response once it arrives, if nothing is typed yet.
    LaunchedEffect(state.devCode) {
        // Copying devCode into a local val lets the null check smart-cast it. The effect is keyed
        // on devCode, so it runs again only when a different dev code arrives. Because it requires
        // an empty code, anything the user has already typed is never overwritten.
        val devCode = state.devCode
        if (devCode != null && state.code.isEmpty()) onCodeChanged(devCode)
    }
    // Fill in and submit the code read from the SMS.
    SmsCodeEffect(state.codeSentTo) { code ->
        onCodeChanged(code)
        // The code is passed to onCodeChanged before onVerify is called, so verification is
        // requested only after the SMS code has been handed to the state holder. Any length check
        // is left to that callback.
        onVerify()
    }

    Column(
        modifier =
            Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .clip(HamsafarShapes.card)
                .background(colors.surface)
                .border(1.dp, colors.border, HamsafarShapes.card)
                .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // "› change phone" link above the heading.
        Row(
            modifier =
                Modifier
                    .clickable(onClick = onEditPhone)
                    .testTag("otp_change_phone"),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = "›", color = colors.primary, style = HamsafarType.body, fontWeight = FontWeight.Bold)
            Text(
                text = stringResource(R.string.otp_change_phone),
                color = colors.primary,
                style = HamsafarType.body,
                fontWeight = FontWeight.Bold,
            )
        }

        Text(
            text = stringResource(R.string.otp_title),
            modifier = Modifier.padding(top = 12.dp),
            color = colors.text,
            style = HamsafarType.title,
        )
        Text(
            text = stringResource(R.string.otp_sent_to, phone),
            modifier = Modifier.padding(top = 4.dp),
            color = colors.muted,
            style = HamsafarType.body,
        )

        // The dev banner appears only while the state carries a non-null devCode.
        state.devCode?.let { DevBanner(it) }

        // The code input, the error and the verify button come before the resend line, so the
        // countdown or resend link always sits at the bottom of the card.
        CodeSection(state, onCodeChanged, onVerify)
        ResendLine(state, onResend)
    }
}

/** The dev-mode code chip, with the code shown in Persian digits. */
@Composable
private fun DevBanner(code: String) {
    val colors = HamsafarTheme.colors
    Column(
        modifier =
            Modifier
                .padding(top = 16.dp)
                .fillMaxWidth()
                .clip(HamsafarShapes.chip)
                .background(colors.accentTint)
                .border(1.dp, colors.accent, HamsafarShapes.chip)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("otp_dev_banner"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The same converted text is used both in the message and in the search below, so the span
        // offsets match what is displayed.
        val displayCode = code.toPersianDigits()
        val message = stringResource(R.string.otp_dev_code, displayCode)
        // The position of the code inside the localized message. It is -1 if the translation does
        // not contain the code verbatim, and then the message is shown without emphasis.
        val start = message.indexOf(displayCode)
        // Emphasise only the code part (bold Estedad, spaced).
        val styled =
            buildAnnotatedString {
                append(message)
                if (start >= 0) {
                    // The span covers exactly the code characters. For example, if the code starts
                    // at index 10 and has 5 characters, the style applies to indices 10 up to 15
                    // (exclusive).
                    addStyle(
                        SpanStyle(
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = Estedad,
                            letterSpacing = 0.2.em,
                        ),
                        start,
                        start + displayCode.length,
                    )
                }
            }
        Text(
            text = styled,
            color = colors.accentText,
            style = HamsafarType.body,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.otp_dev_note),
            color = colors.accentText.copy(alpha = 0.8f),
            style = HamsafarType.caption,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shows the code label, the code field, an optional error line and the verify button. The button
 * is enabled only when the code has the expected length and no verification is already running.
 */
@Composable
private fun CodeSection(
    state: LoginUiState,
    onCodeChanged: (String) -> Unit,
    onVerify: () -> Unit,
) {
    val colors = HamsafarTheme.colors
    // For example, a 4-character code gives false, and so does a 5-character code while
    // state.verifying is true. This stops a second submit while a request is running.
    val canVerify = state.code.length == CODE_LENGTH && !state.verifying
    Column(modifier = Modifier.padding(top = 16.dp)) {
        Text(
            text = stringResource(R.string.otp_code_label),
            modifier = Modifier.padding(bottom = 8.dp),
            color = colors.text,
            style = HamsafarType.body,
            fontWeight = FontWeight.Bold,
        )

        CodeField(state.code, onCodeChanged)

        // The error enum is turned into a string resource through codeErrorText, and the line is
        // left out when codeError is null.
        state.codeError?.let { error ->
            Text(
                text = stringResource(error.codeErrorText()),
                modifier = Modifier.padding(top = 8.dp).testTag("otp_error"),
                color = colors.accentText,
                style = HamsafarType.body,
            )
        }

        // The disabled look comes from the 0.6 alpha and clickable(enabled = false). The button is
        // still drawn and keeps its size, so the layout does not shift when it becomes enabled.
        Box(
            modifier =
                Modifier
                    .padding(top = 16.dp)
                    .fillMaxWidth()
                    .height(48.dp)
                    .alpha(if (canVerify) 1f else 0.6f)
                    .clip(HamsafarShapes.control)
                    .background(colors.primary)
                    .clickable(enabled = canVerify, onClick = onVerify)
                    .testTag("otp_verify"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.otp_verify),
                color = colors.onPrimary,
                style = HamsafarType.body,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Masked code field, laid out LTR so the digits read naturally. */
@Composable
private fun CodeField(
    code: String,
    onCodeChanged: (String) -> Unit,
) {
    val colors = HamsafarTheme.colors
    // Forces left-to-right layout only around the field, so the masked characters and the cursor
    // run left to right even when the rest of the screen is right-to-left.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Every edit is passed unfiltered to onCodeChanged, and the field shows exactly the code
        // it is given. Any rule on length or digits is left to that callback.
        BasicTextField(
            value = code,
            onValueChange = onCodeChanged,
            modifier =
                Modifier
                    .semantics { contentType = ContentType.SmsOtpCode }
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(HamsafarShapes.control)
                    .background(colors.surface)
                    // Border turns primary once the user has typed.
                    .border(
                        width = 1.5.dp,
                        color = if (code.isEmpty()) colors.border else colors.primary,
                        shape = HamsafarShapes.control,
                    )
                    .padding(horizontal = 16.dp)
                    .testTag("otp_code"),
            singleLine = true,
            textStyle =
                HamsafarType.title.copy(
                    color = colors.text,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    letterSpacing = 0.5.em,
                ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            visualTransformation = PasswordVisualTransformation(),
            cursorBrush = SolidColor(colors.primary),
            decorationBox = { inner -> inner() },
        )
    }
}

/**
 * Shows either the countdown or a clickable resend link, depending on state.resendInSeconds.
 */
@Composable
private fun ResendLine(
    state: LoginUiState,
    onResend: () -> Unit,
) {
    val colors = HamsafarTheme.colors
    // Any value above zero shows the timer text, with no click handler. Zero or below switches to
    // the resend link that calls onResend.
    if (state.resendInSeconds > 0) {
        // For example, 75 seconds is formatted as 01:15 and then converted with toPersianDigits
        // before it goes into the string resource.
        val mmss = formatMinutesSeconds(state.resendInSeconds).toPersianDigits()
        Text(
            text = stringResource(R.string.otp_resend_in, mmss),
            modifier =
                Modifier
                    .padding(top = 16.dp)
                    .fillMaxWidth()
                    .testTag("otp_resend_timer"),
            color = colors.muted,
            style = HamsafarType.body,
            textAlign = TextAlign.Center,
        )
    } else {
        Text(
            text = stringResource(R.string.otp_resend),
            modifier =
                Modifier
                    .padding(top = 16.dp)
                    .fillMaxWidth()
                    .clickable(onClick = onResend)
                    .testTag("otp_resend"),
            color = colors.primary,
            style = HamsafarType.body,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Integer division gives the minutes and the remainder gives the seconds, each zero-padded to two
 * digits. For example, 125 gives "02:05" and 5 gives "00:05". Minutes above 99 simply widen the
 * first field.
 */
fun formatMinutesSeconds(total: Int): String = "%02d:%02d".format(total / SECONDS_PER_MINUTE, total % SECONDS_PER_MINUTE)

/**
 * The when has no else branch, so the compiler requires every CodeError value to be mapped. Adding
 * a value to the enum will not compile until it is given a string here.
 */
private fun CodeError.codeErrorText(): Int =
    when (this) {
        CodeError.INVALID -> R.string.otp_error_invalid
        CodeError.EXPIRED -> R.string.otp_error_expired
        CodeError.TOO_MANY -> R.string.otp_error_too_many
        // The network and server errors reuse the general login strings instead of strings
        // specific to this code screen.
        CodeError.NETWORK -> R.string.login_error_network
        CodeError.SERVER -> R.string.login_error_server
    }
