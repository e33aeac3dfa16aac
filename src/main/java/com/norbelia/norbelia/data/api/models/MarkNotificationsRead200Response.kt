package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class MarkNotificationsRead200Response(
    val updated: Int? = null
)
