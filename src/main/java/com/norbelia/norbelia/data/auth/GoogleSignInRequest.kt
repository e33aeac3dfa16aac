package com.norbelia.norbelia.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of `POST v1/auth/google`: only `id_token`.
 */
@Serializable
data class GoogleSignInRequest(
    @SerialName("id_token") val idToken: String,
)
