/*
 * Serializable pair of phone number and one-time code, plus an optional label serialized as
 * device_label.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OTPVerify(
    val phone: String,
    val code: String,
    @SerialName("device_label") val deviceLabel: String? = null
)
