/*
 * Serializable request body carrying a phone number and an optional sign-in or sign-up intent that
 * defaults to null.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class OTPRequest(
  val phone: String,
  val intent: Intent? = null,
) {
  /**
   * kotlinx.serialization writes these constants by their names; the value property plays no part
   * in encoding.
   */
  @Serializable
  enum class Intent(val value: String) { signin("signin"), signup("signup") }
}
