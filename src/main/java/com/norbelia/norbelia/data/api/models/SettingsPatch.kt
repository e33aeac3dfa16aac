/*
 * Partial settings body for serialization; every field defaults to null, and the badge flags use
 * snake_case JSON keys.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SettingsPatch(
    val theme: Theme? = null,
    @SerialName("chat_badge")
    val chatBadge: Boolean? = null,
    @SerialName("bell_badge")
    val bellBadge: Boolean? = null,

    ) {
    /**
     * The serializer writes each constant's SerialName; value repeats that same string.
     */
    @Serializable
    enum class Theme(val value: String) {
        @SerialName("light")
        light("light"),

        @SerialName("dark")
        dark("dark")
    }
}
