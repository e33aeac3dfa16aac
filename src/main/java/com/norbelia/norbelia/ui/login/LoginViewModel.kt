package com.norbelia.norbelia.ui.login

import com.norbelia.norbelia.data.analytics.Usage
import com.norbelia.norbelia.data.api.models.OTPRequest
import com.norbelia.norbelia.data.auth.ApiFailure
import com.norbelia.norbelia.data.auth.AuthRepository
import com.norbelia.norbelia.domain.normalizeMobile
import com.norbelia.norbelia.domain.toEnglishDigits
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Login state for the phone/OTP and Google flows. Resend is gated on a
// timer from the server's `resendAfterSeconds`, and a 429 is surfaced
// as an error — it is not retried.
internal class LoginViewModel(
    private val auth: AuthRepository,
    private val scope: CoroutineScope,
    private val onSignedIn: () -> Unit = {},
    private val setUsername: suspend (String) -> Unit = {},
    private val onSignedUp: () -> Unit = {},
    initialTab: LoginTab = LoginTab.SIGN_IN,
) {
    private val _state = MutableStateFlow(LoginUiState(tab = initialTab))
    val state: StateFlow<LoginUiState> = _state.asStateFlow()
    private var timer: Job? = null

    fun onPhoneChanged(input: String) {
        // Convert to English digits first, then keep only digits, capped at
        // the longest accepted phone number.
        _state.update {
            it.copy(
                phone = input.toEnglishDigits().filter(Char::isDigit).take(MAX_PHONE_DIGITS),
                error = null,
            )
        }
    }

    fun shown() {
        Usage.step(phoneStep(_state.value.tab), "shown")
    }

    // Any tab other than SIGN_UP counts as sign-in.
    private fun phoneStep(tab: LoginTab): String =
        if (tab == LoginTab.SIGN_UP) "signup_phone" else "signin_phone"

    fun onTabSelected(tab: LoginTab) {
        _state.update { it.copy(tab = tab, error = null) }
    }

    /**
     * Google sign-in with the given ID token. The loading guard keeps a
     * double tap from signing in twice.
     */
    fun signInWithGoogle(idToken: String) {
        if (_state.value.loading) return
        _state.update { it.copy(loading = true, error = null) }
        scope.launch {
            try {
                auth.signInWithGoogle(idToken)
                // Set before the callback so anything it triggers already sees signedIn.
                _state.update { it.copy(loading = false, signedIn = true) }
                onSignedIn()
            } catch (failure: ApiFailure) {
                _state.update { it.copy(loading = false, error = LoginError.GOOGLE) }
            } catch (e: IOException) {
                _state.update { it.copy(loading = false, error = LoginError.NETWORK) }
            }
        }
    }

    /**
     * Reported by the card when Google sign-in fails on its side; surfaced
     * through the same error row the phone path uses.
     */
    fun googleFailed() {
        // Leaves loading untouched; Google's own flow failed before signInWithGoogle ran.
        _state.update { it.copy(error = LoginError.GOOGLE) }
    }

    fun requestCode() {
        // Snapshot taken before launching, so the intent and analytics step use the tab at request
        // time even if it changes while the call runs.
        val current = _state.value
        if (current.loading) return
        val normalized = normalizeMobile(current.phone)
        if (normalized == null) {
            // No request and no loading flag for an invalid number.
            _state.update { it.copy(error = LoginError.INVALID_PHONE) }
            return
        }
        _state.update { it.copy(loading = true, error = null) }
        scope.launch {
            val intent = if (current.tab == LoginTab.SIGN_UP) {
                OTPRequest.Intent.signup
            } else {
                OTPRequest.Intent.signin
            }
            try {
                val requested = auth.requestCode(normalized, intent)

                Usage.step(phoneStep(current.tab), "done")
                _state.update {
                    it.copy(
                        loading = false,
                        codeSentTo = normalized,
                        devCode = requested.devCode,
                        code = "",
                        codeError = null,
                    )
                }
                // Started after codeSentTo is set, so the code screen and its timer appear
                // together.
                startResendTimer(requested.resendAfterSeconds)
            } catch (failure: ApiFailure) {
                val error = when {
                    // The status is checked before the codes, so a 429 always maps to TOO_SOON
                    // whatever code it carries.
                    failure.status == HTTP_TOO_SOON -> LoginError.TOO_SOON
                    failure.code == "account_not_found" -> LoginError.ACCOUNT_NOT_FOUND
                    failure.code == "account_exists" -> LoginError.ACCOUNT_EXISTS
                    else -> LoginError.SERVER
                }
                // A failure with no code is logged as "server".
                Usage.error("login", failure.code ?: "server")
                _state.update { it.copy(loading = false, error = error) }
            } catch (e: IOException) {
                _state.update { it.copy(loading = false, error = LoginError.NETWORK) }
            }
        }
    }

    fun onCodeChanged(input: String) {
        // Same digit rule as the phone field (see onPhoneChanged).
        _state.update {
            it.copy(
                code = input.toEnglishDigits().filter(Char::isDigit).take(CODE_LENGTH),
                codeError = null,
            )
        }
    }

    fun verifyCode() {
        val current = _state.value
        // Nothing to verify until a code has been sent.
        val target = current.codeSentTo ?: return
        // Only a full-length code is sent, and a pending verify blocks a second one.
        if (current.code.length != CODE_LENGTH || current.verifying) return
        _state.update { it.copy(verifying = true, codeError = null) }
        scope.launch {
            try {
                auth.verifyCode(target, current.code)
                Usage.step("otp_code", "done")

                // Uses the tab captured when verify started.
                if (current.tab == LoginTab.SIGN_UP) {
                    // Give the new account a placeholder username. Best-effort:
                    // a failure here does not undo the signup.
                    runCatching { setUsername("\u0647\u0645\u0633\u0641\u0631") }
                    // Fires before the signed-in state and onSignedIn, so sign-up handling runs
                    // first.
                    onSignedUp()
                }

                _state.update { it.copy(verifying = false, signedIn = true) }
                onSignedIn()
            } catch (failure: ApiFailure) {
                // An invalid, an expired and a locked-out code each get their
                // own message; anything else is a server error.
                val error = when (failure.code) {
                    "otp_invalid" -> CodeError.INVALID
                    "otp_expired" -> CodeError.EXPIRED
                    "otp_too_many_attempts" -> CodeError.TOO_MANY
                    else -> CodeError.SERVER
                }
                Usage.error("otp", failure.code ?: "server")
                _state.update { it.copy(verifying = false, codeError = error) }
            } catch (e: IOException) {
                _state.update { it.copy(verifying = false, codeError = CodeError.NETWORK) }
            }
        }
    }

    /**
     * Re-request the code for the same phone. Gated on the timer; a 429
     * received here is shown, not retried.
     */
    fun resendCode() {
        if (_state.value.resendInSeconds > 0) return
        val target = _state.value.codeSentTo ?: return
        scope.launch {
            try {
                val requested = auth.requestCode(target)
                _state.update { it.copy(devCode = requested.devCode, code = "", codeError = null) }
                startResendTimer(requested.resendAfterSeconds)
            } catch (failure: ApiFailure) {
                // A 429 here goes to the code row as TOO_MANY, not the phone-step TOO_SOON,
                // because the user is on the code screen.
                val error = if (failure.status == HTTP_TOO_SOON) {
                    CodeError.TOO_MANY
                } else {
                    CodeError.SERVER
                }
                _state.update { it.copy(codeError = error) }
            } catch (e: IOException) {
                _state.update { it.copy(codeError = CodeError.NETWORK) }
            }
        }
    }

    /** Back to entering a phone, and forget the code sent to the old one. */
    fun editPhone() {
        // Stop the countdown so an old tick cannot land after the state is reset.
        timer?.cancel()
        _state.update {
            it.copy(
                codeSentTo = null,
                devCode = null,
                resendInSeconds = 0,
                code = "",
                verifying = false,
                codeError = null,
            )
        }
    }

    /**
     * Tick the resend countdown down to zero, then hand the button back.
     * Any earlier countdown is cancelled first.
     */
    private fun startResendTimer(seconds: Int) {
        // Cancel before relaunching, or two loops would both decrement and a 60-second wait would
        // end in about 30.
        timer?.cancel()
        _state.update { it.copy(resendInSeconds = seconds) }
        timer = scope.launch {
            // The loop rereads state each pass, so editPhone zeroing the count also ends it. A
            // start value of zero or below skips the loop and leaves resend open at once.
            while (_state.value.resendInSeconds > 0) {
                delay(ONE_SECOND_MS)
                // Ticks 30, 29, … 0 a second apart; the floor keeps the count from going below
                // zero.
                _state.update { it.copy(resendInSeconds = (it.resendInSeconds - 1).coerceAtLeast(0)) }
            }
        }
    }

    private companion object {
        /**
         * Also the exact length verifyCode requires before sending.
         */
        const val CODE_LENGTH = 5
        const val MAX_PHONE_DIGITS = 11
        const val HTTP_TOO_SOON = 429
        const val ONE_SECOND_MS = 1_000L
    }
}
