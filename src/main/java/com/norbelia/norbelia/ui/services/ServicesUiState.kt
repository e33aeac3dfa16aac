package com.norbelia.norbelia.ui.services

import com.norbelia.norbelia.data.services.ServicesData

/** UI 상태. */
data class ServicesUiState(
    val loading: Boolean = true,
    val data: ServicesData? = null,
    val error: Boolean = false,
    val refreshing: Boolean = false,
)
