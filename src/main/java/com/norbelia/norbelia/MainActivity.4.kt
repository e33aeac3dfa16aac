package com.norbelia.norbelia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.norbelia.norbelia.data.auth.AuthRepository
import com.norbelia.norbelia.data.join.PendingJoin
import com.norbelia.norbelia.data.profile.ProfileRepository
import com.norbelia.norbelia.ui.login.LoginScreen
import com.norbelia.norbelia.ui.login.LoginTab
import com.norbelia.norbelia.ui.login.LoginViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Sign in: the [LoginScreen], wired to a [LoginViewModel] on [auth]. */
@Composable
fun SignedOut(
    auth: AuthRepository,
    profile: ProfileRepository,
    appState: AppState,
    pending: PendingJoin,
    startOnSignUp: Boolean,
) {
    // SupervisorJob keeps one failed login call from cancelling the others, and remember keeps
    // this scope across recompositions.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    // Built once per composition, so a later change to startOnSignUp or the passed repositories
    // does not reach this model.
    val loginViewModel = remember {
        LoginViewModel(
            auth,
            scope,
            { appState.onSignedIn() },
            profile::setUsername,
            { appState.askForName() },
            if (startOnSignUp) LoginTab.SIGN_UP else LoginTab.SIGN_IN,
        )
    }
    // A pending join or an explicit request to create an account opens on the sign-up tab.
    LaunchedEffect(Unit) {
        if (pending.wantsSignUp() || startOnSignUp) loginViewModel.onTabSelected(LoginTab.SIGN_UP)
    }

    val login by loginViewModel.state.collectAsState()
    // Report each tab to the model as it comes on screen.
    val loginTab = login.tab
    // Keyed on the tab alone, so other state changes do not report it again.
    LaunchedEffect(loginTab) { loginViewModel.shown() }

    val darkMode by appState.darkMode.collectAsState()
    // A null preference counts as light here.
    val isDarkTheme = darkMode ?: false
    // The theme toggle writes the opposite of isDarkTheme, so an unset preference becomes dark.
    LoginScreen(
        state = login,
        onPhoneChange = loginViewModel::onPhoneChanged,
        onTabSelected = loginViewModel::onTabSelected,
        onContinueClick = loginViewModel::requestCode,
        onToggleTheme = { appState.scope.launch { appState.preferences.setDarkMode(!isDarkTheme) } },
        onCodeChange = loginViewModel::onCodeChanged,
        onVerifyClick = loginViewModel::verifyCode,
        onResendClick = loginViewModel::resendCode,
        onBackClick = loginViewModel::editPhone,
        onGoogleClick = loginViewModel::signInWithGoogle,
        onGoogleFailure = loginViewModel::googleFailed,
    )
}
