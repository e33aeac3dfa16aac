package com.norbelia.norbelia.ui.home

/** Kind of error the home screen can show. */
enum class HomeError { NETWORK, SERVER }
