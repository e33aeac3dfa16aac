package com.norbelia.norbelia.ui.login

/** Which form the login screen is showing. */
enum class LoginTab { SIGN_IN, SIGN_UP }
