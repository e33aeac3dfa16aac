package com.norbelia.norbelia.ui.login

/** An auth error of the login flow. */
enum class LoginError { INVALID_PHONE, TOO_SOON, NETWORK, SERVER, ACCOUNT_NOT_FOUND, ACCOUNT_EXISTS, GOOGLE }
