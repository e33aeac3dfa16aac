package com.norbelia.norbelia.ui.settings

// Why a username was rejected or could not be saved.
enum class UsernameError { INVALID, NETWORK, SERVER }
