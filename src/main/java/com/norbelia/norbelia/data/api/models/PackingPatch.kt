/*
 * Serializable pair of optional title and checked flag, each defaulting to null.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class PackingPatch(
    val title: String? = null,
    val checked: Boolean? = null,
)
