/*
 * Serializable request body carrying a device platform and token.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The token is written under the JSON key fcm_token.
 */
@Serializable
data class DeviceRequest(
    val platform: Platform,
    @SerialName("fcm_token")
    val fcmToken: String
) {
    /**
     * Serialized by constant name, which here equals each value string.
     */
    @Serializable
    enum class Platform(val value: String) {
        android("android"),
        web("web"),
    }

}
