package com.norbelia.norbelia.ui.common

import com.norbelia.norbelia.R

/**
 * Badge drawables that can be shown with the mascot.
 */
enum class MascotBadge(
    internal val drawable: Int,
) {
    /**
     * Each entry wraps a drawable resource ID from R, not a loaded image.
     */
    Check(R.drawable.ic_mascot_badge_check),
    Alert(R.drawable.ic_mascot_badge_alert),
}
