/*
 * Holds one immutable snapshot of the login screen; every field has a default, so the no-argument
 * instance is an empty sign-in form.
 */
package com.norbelia.norbelia.ui.login

/**
 * As a data class, an updated state can be built with copy and compared by value to the previous
 * one.
 */
data class LoginUiState(
    val phone: String = "",
    val tab: LoginTab = LoginTab.SIGN_IN,
    val loading: Boolean = false,
    val error: LoginError? = null,
    val codeSentTo: String? = null,
    val devCode: String? = null,
    val resendInSeconds: Int = 0,
    val code: String = "",
    val verifying: Boolean = false,
    val codeError: CodeError? = null,
    val signedIn: Boolean = false,
)
