/*
 * Wraps one string that kotlinx.serialization maps to a status JSON field.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Status(
    val status: String
)
