/*
 * Serializable OTP response that maps snake_case JSON keys onto expiry and resend timings plus an
 * optional code.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OTPRequested(
  @SerialName("expires_in_seconds") val expiresInSeconds: Int,
  @SerialName("resend_after_seconds") val resendAfterSeconds: Int,
  @SerialName("dev_code") val devCode: String? = null,
)
