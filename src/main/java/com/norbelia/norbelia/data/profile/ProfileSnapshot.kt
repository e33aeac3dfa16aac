/*
 * Bundles contact, name, flag and optional avatar upload fields into one immutable
 * kotlinx-serializable value.
 */
package com.norbelia.norbelia.data.profile

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class ProfileSnapshot(
    val phone: String,
    val email: String,
    val displayName: String,
    val username: String,
    val darkMode: Boolean,
    val chatBadge: Boolean,
    val bellBadge: Boolean,
    @Contextual val avatarUploadId: UUID? = null,
)
