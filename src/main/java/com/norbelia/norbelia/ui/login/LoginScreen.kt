/*
 * Draws the login screen over the sea scene art: a header, then one card, then the terms text,
 * with a theme button floating over the top-start corner. The card is chosen from state: a
 * non-null codeSentTo shows the OTP card, and otherwise the phone card shows TabSwitch, the phone
 * field and LoginActions. The functions here take all data from LoginUiState and pass every user
 * action out through callbacks; they keep only a scroll state, a coroutine scope and a remembered
 * Google sign-in launcher. Google sign-in needs an Activity, found by unwrapping the Context, and
 * runs in a coroutine launched from the composition's scope.
 */
package com.norbelia.norbelia.ui.login

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.scene.TripSceneArt
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import com.norbelia.norbelia.ui.theme.SkyTime
import com.norbelia.norbelia.ui.theme.TripScene
import com.norbelia.norbelia.ui.theme.sceneColors
import com.norbelia.norbelia.ui.theme.skyTime
import java.time.LocalTime
import kotlinx.coroutines.launch

/**
 * Walks the ContextWrapper chain through baseContext until it meets an Activity, and returns null
 * at the first context that is neither. Because Activity is itself a ContextWrapper, the Activity
 * branch must stay first, or the walk would step past the Activity it is looking for.
 */
private fun findActivity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> findActivity(context.baseContext)
    else -> null
}

/**
 * Holds no login state itself: it renders LoginUiState and forwards each action to a callback. The
 * OTP and Google callbacks default to no-ops, so a caller that leaves them out gets taps that do
 * nothing.
 */
@Composable
fun LoginScreen(
    state: LoginUiState,
    onPhoneChanged: (String) -> Unit,
    onTabSelected: (LoginTab) -> Unit,
    onSendCode: () -> Unit,
    modifier: Modifier = Modifier,
    onToggleTheme: () -> Unit = {},
    onCodeChanged: (String) -> Unit = {},
    onVerify: () -> Unit = {},
    onResend: () -> Unit = {},
    onEditPhone: () -> Unit = {},
    onGoogleToken: (String) -> Unit = {},
    onGoogleFailed: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The time is read on every recomposition and not remembered, so the night check only updates
    // when something else causes a recomposition.
    val nowTime = LocalTime.now()
    // The scene is dark if the app theme is dark or the current hour and minute fall in the Night
    // sky time. A light theme at night therefore still gets dark scene ink for the header, the
    // terms text and the theme icon.
    val isDark = HamsafarTheme.colors.isDark ||
        skyTime(nowTime.hour, nowTime.minute) == SkyTime.Night
    val onScene = sceneColors(TripScene.Sea, isDark).onScene
    // Children stack in order: the scene art at the back, the scrolling column over it, and
    // ThemeButton last so it sits on top of the content.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        TripSceneArt(scene = TripScene.Sea, modifier = Modifier.fillMaxSize())
        // Padding for the union of status bars, navigation bars and IME keeps the column clear of
        // system bars and the keyboard. Scrolling is applied after that padding, so a card
        // squeezed by the keyboard can still be scrolled into view.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(
                    WindowInsets.statusBars.union(WindowInsets.navigationBars).union(WindowInsets.ime),
                )
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            AuthHeader(ink = onScene)
            // Step two swaps the card for the OTP verification form.
            if (state.codeSentTo != null) {
                OtpCard(
                    state = state,
                    onCodeChanged = onCodeChanged,
                    onVerify = onVerify,
                    onResend = onResend,
                    onEditPhone = onEditPhone,
                )
            } else {
                // Keyed on the context, the scope and both Google callbacks, so a new launcher is
                // built whenever any of them changes. Without these keys the lambda would keep
                // calling callbacks from an earlier composition.
                val googleLogin = remember(context, scope, onGoogleToken, onGoogleFailed) {
                    fun() {
                        // Without an Activity the tap does nothing: runGoogleSignIn is not called,
                        // and onGoogleFailed is not called either.
                        val activity = findActivity(context)
                        if (activity != null) {
                            // The launch uses the scope from rememberCoroutineScope, so the
                            // sign-in coroutine is cancelled when LoginScreen leaves the
                            // composition.
                            scope.launch { runGoogleSignIn(activity, onGoogleToken, onGoogleFailed) }
                        }
                    }
                }
                LoginCard(
                    state = state,
                    onPhoneChanged = onPhoneChanged,
                    onTabSelected = onTabSelected,
                    onSendCode = onSendCode,
                    onGoogle = googleLogin,
                )
            }
            // The terms text uses the scene ink at 80% alpha, so it follows the same dark-or-night
            // decision as the header.
            Text(
                text = stringResource(R.string.login_terms),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                color = onScene.copy(0.8f),
                textAlign = TextAlign.Center,
                style = HamsafarType.caption.copy(lineHeight = 20.sp),
            )
        }
        // The button receives the scene ink for its icon. Its chip background is chosen inside
        // ThemeButton from the theme flag alone.
        ThemeButton(onClick = onToggleTheme, ink = onScene)
    }
}

@Composable
private fun ThemeButton(onClick: () -> Unit, ink: Color) {
    // The top offset is the status bar height, with 48dp as the minimum: a 24dp status bar gives
    // 48dp, and a 60dp one gives 60dp.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val top = maxOf(statusTop, 48.dp)
    Box(
        modifier = Modifier
            .padding(start = 16.dp, top = top)
            .size(44.dp)
            .clip(CircleShape)
            .background(sceneColors(TripScene.Sea, HamsafarTheme.colors.isDark).chip)
            .clickable(onClick = onClick)
            .testTag("login_theme"),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_hs_slot_night),
            contentDescription = stringResource(R.string.login_theme),
            modifier = Modifier.size(20.dp),
            tint = ink,
        )
    }
}

/**
 * Lays out the tab switch, the phone field and the actions inside one bordered surface card.
 * Errors, loading and the Google action come from the caller.
 */
@Composable
private fun LoginCard(
    state: LoginUiState,
    onPhoneChanged: (String) -> Unit,
    onTabSelected: (LoginTab) -> Unit,
    onSendCode: () -> Unit,
    onGoogle: () -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .clip(HamsafarShapes.card)
            .background(HamsafarTheme.colors.surface)
            .border(1.dp, HamsafarTheme.colors.border, HamsafarShapes.card)
            .padding(20.dp),
    ) {
        TabSwitch(selected = state.tab, onSelected = onTabSelected)
        Spacer(Modifier.height(16.dp))
        // Only the shown text is converted with toPersianDigits. Edits go straight to
        // onPhoneChanged, so the digits kept in state depend on what that callback stores.
        LtrField(
            value = state.phone.toPersianDigits(),
            onValueChange = onPhoneChanged,
            placeholder = stringResource(R.string.login_phone_placeholder),
            description = stringResource(R.string.login_phone_label),
            keyboard = KeyboardType.Phone,
            tag = "login_phone",
        )
        LoginActions(
            error = state.error,
            loading = state.loading,
            onSendCode = onSendCode,
            onSwitchTab = onTabSelected,
            onGoogle = onGoogle,
        )
    }
}

/**
 * Shows the inline error, if any, then the send-code button, then the Google option. While
 * loading, both buttons are dimmed and cannot be clicked.
 */
@Composable
private fun LoginActions(
    error: LoginError?,
    loading: Boolean,
    onSendCode: () -> Unit,
    onSwitchTab: (LoginTab) -> Unit,
    onGoogle: () -> Unit,
) {
    // Inline error, plus a one-tap switch when the account sits on the other tab.
    if (error != null) {
        Text(
            text = stringResource(error.text()),
            modifier = Modifier
                .padding(top = 8.dp)
                .testTag("login_error"),
            color = HamsafarTheme.colors.accentText,
            style = HamsafarType.body,
        )
        // Only the two account errors map to a target tab and label. Every other error gives null,
        // so it shows text without a switch link.
        val switchTo = when (error) {
            LoginError.ACCOUNT_NOT_FOUND -> LoginTab.SIGN_UP to R.string.login_go_signup
            LoginError.ACCOUNT_EXISTS -> LoginTab.SIGN_IN to R.string.login_go_signin
            else -> null
        }
        if (switchTo != null) {
            val (tab, label) = switchTo
            Text(
                text = stringResource(label),
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clickable(onClick = { onSwitchTab(tab) })
                    .testTag("login_switch_tab"),
                color = HamsafarTheme.colors.primary,
                fontWeight = FontWeight.Bold,
                style = HamsafarType.body,
            )
        }
    }
    // While loading, the background drops to 60% alpha, clicks are disabled and the label changes
    // to the sending text, so a second send cannot start during a pending one.
    Row(
        modifier = Modifier
            .padding(top = 16.dp)
            .fillMaxWidth()
            .height(48.dp)
            .clip(HamsafarShapes.control)
            .background(HamsafarTheme.colors.primary.copy(alpha = if (loading) 0.6f else 1f))
            .clickable(enabled = !loading, onClick = onSendCode),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_hs_phone),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = HamsafarTheme.colors.onPrimary,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = stringResource(if (loading) R.string.login_sending else R.string.login_send_code),
            color = HamsafarTheme.colors.onPrimary,
            fontWeight = FontWeight.Bold,
            style = HamsafarType.body,
        )
    }

    // The Google sign-in sits under the phone button as a secondary option.
    AlternateSignIn(enabled = !loading, onClick = onGoogle)
}

/**
 * Draws an "or" divider row, then an outlined Google button. When enabled is false the whole
 * button is drawn at 60% alpha and does not react to clicks.
 */
@Composable
private fun AlternateSignIn(enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each divider has weight 1f, so the two lines split the width that the "or" label leaves
        // free.
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = HamsafarTheme.colors.border,
        )
        Text(
            text = stringResource(R.string.login_or),
            modifier = Modifier.padding(horizontal = 12.dp),
            color = HamsafarTheme.colors.muted,
            style = HamsafarType.caption,
        )
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = HamsafarTheme.colors.border,
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .alpha(if (enabled) 1f else 0.6f)
            .clip(HamsafarShapes.control)
            .background(HamsafarTheme.colors.surface)
            .border(1.5.dp, HamsafarTheme.colors.borderStrong, HamsafarShapes.control)
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A plain "G" mark in a circle stands in for a logo.
        Box(
            modifier = Modifier
                .size(24.dp)
                .border(1.dp, HamsafarTheme.colors.borderStrong, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "G", color = HamsafarTheme.colors.text, style = HamsafarType.caption)
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.login_google),
            color = HamsafarTheme.colors.text,
            fontWeight = FontWeight.Bold,
            style = HamsafarType.body,
        )
    }
}

/**
 * Two equal chips in a rounded track. Tapping the chip that is already active still calls
 * onSelected with that tab.
 */
@Composable
private fun TabSwitch(selected: LoginTab, onSelected: (LoginTab) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.chip)
            .background(HamsafarTheme.colors.surface2)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TabChip(
            label = stringResource(R.string.login_tab_sign_in),
            active = selected == LoginTab.SIGN_IN,
            onClick = { onSelected(LoginTab.SIGN_IN) },
        )
        TabChip(
            label = stringResource(R.string.login_tab_sign_up),
            active = selected == LoginTab.SIGN_UP,
            onClick = { onSelected(LoginTab.SIGN_UP) },
        )
    }
}

/**
 * Declared on RowScope so the chip can use weight(1f) and share the row equally with its sibling.
 * The active chip gets the surface color, a 1dp strong border and primary text. The inactive
 * chip's 0dp border uses the track color and blends into it.
 */
@Composable
private fun RowScope.TabChip(label: String, active: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .weight(1f)
            .height(40.dp)
            .clip(HamsafarShapes.cell)
            .background(if (active) HamsafarTheme.colors.surface else HamsafarTheme.colors.surface2)
            .border(
                width = if (active) 1.dp else 0.dp,
                color = if (active) HamsafarTheme.colors.borderStrong else HamsafarTheme.colors.surface2,
                shape = HamsafarShapes.cell,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (active) HamsafarTheme.colors.primary else HamsafarTheme.colors.muted,
            fontWeight = FontWeight.Bold,
            style = HamsafarType.body,
        )
    }
}

/**
 * A when used as an expression must cover every LoginError value, so adding a value to LoginError
 * does not compile until it is mapped to a string here.
 */
private fun LoginError.text() = when (this) {
    LoginError.INVALID_PHONE -> R.string.login_error_invalid_phone
    LoginError.ACCOUNT_NOT_FOUND -> R.string.login_error_not_found
    LoginError.ACCOUNT_EXISTS -> R.string.login_error_exists
    LoginError.TOO_SOON -> R.string.login_error_too_soon
    LoginError.NETWORK -> R.string.login_error_network
    LoginError.SERVER -> R.string.login_error_server
    LoginError.GOOGLE -> R.string.login_error_google
}
