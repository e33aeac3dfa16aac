/*
 * Serializable title with an optional personal flag that defaults to null.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class PackingCreate(
    val title: String,
    val personal: Boolean? = null
)
