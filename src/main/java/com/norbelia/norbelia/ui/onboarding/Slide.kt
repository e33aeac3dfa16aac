package com.norbelia.norbelia.ui.onboarding

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * One onboarding beat: a title and body, with an optional [icon] and/or [picture] and an
 * optional [motion] loop for its visual.
 */
data class Slide(
    @StringRes val title: Int,
    @StringRes val body: Int,
    @DrawableRes val icon: Int? = null,
    @DrawableRes val picture: Int? = null,
    val accent: Boolean = false,
    val motion: TourLoop? = null,
)
