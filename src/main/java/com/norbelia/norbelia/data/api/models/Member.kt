/*
 * Maps a member's JSON object onto properties with kotlinx.serialization; the UUID and timestamp
 * fields are contextual, so the Json instance must supply serializers for them.
 */
package com.norbelia.norbelia.data.api.models

import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing username or avatar_upload_id keys decode as null.
 */
@Serializable
data class Member(
    @SerialName("user_id")      @Contextual val userId: UUID,
    @SerialName("display_name") val displayName: String,
    val role: Role,
    @SerialName("joined_at")    @Contextual val joinedAt: OffsetDateTime,
    val username: String? = null,
    @SerialName("avatar_upload_id") @Contextual val avatarUploadId: UUID? = null
) {
    @Serializable
    enum class Role(val value: String) {
        @SerialName("owner")  owner("owner"),
        @SerialName("member") member("member"),
    }
}
