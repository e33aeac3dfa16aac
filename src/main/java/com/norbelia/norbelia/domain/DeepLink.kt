/*
 * Holds where a deep link leads and which trip, if any.
 */
package com.norbelia.norbelia.domain

import java.util.UUID

data class DeepLink(
    val target: LinkTarget,
    val tripId: UUID?,
)
