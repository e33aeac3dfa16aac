/*
 * Serializable settings model whose snake_case keys chat_badge and bell_badge map to camelCase
 * Boolean properties, with the theme held as a nested enum.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    val theme: Theme,
    @SerialName("chat_badge") val chatBadge: Boolean,
    @SerialName("bell_badge") val bellBadge: Boolean
) {
    @Serializable
    enum class Theme(val value: String) {
        /**
         * The SerialName annotation, not the value property, sets the serialized string, so both
         * must be kept in step.
         */
        @SerialName("light") light("light"),
        @SerialName("dark") dark("dark")
    }
}
