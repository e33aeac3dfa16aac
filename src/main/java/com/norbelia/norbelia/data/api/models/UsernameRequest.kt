/*
 * Serializable request body carrying a single username under JSON key "username".
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class UsernameRequest(
    val username: String,
)
