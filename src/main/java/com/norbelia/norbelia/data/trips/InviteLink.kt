package com.norbelia.norbelia.data.trips

import java.time.OffsetDateTime

/** A shareable join link and when its invite runs out. */
data class InviteLink(val url: String, val expiresAt: OffsetDateTime)

/** The join link for [token] on the web host [webBase] (a host without a scheme). */
fun inviteUrl(webBase: String, token: String): String = "https://$webBase/join/$token"
