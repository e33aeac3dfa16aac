package com.norbelia.norbelia.data.join

import com.norbelia.norbelia.data.api.models.InvitePreview

/**
 * What a join link resolves to: the [trip] it names, the user's [standing] in it, and the
 * invite's [shareUrl].
 */
data class JoinPreview(
    val trip: InvitePreview,
    val standing: JoinStanding,
    val shareUrl: String
)
