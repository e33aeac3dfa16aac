package com.norbelia.norbelia.ui.shell

import androidx.compose.runtime.staticCompositionLocalOf
import com.norbelia.norbelia.ui.packing.PackingViewModel
import com.norbelia.norbelia.ui.plan.PlanViewModel
import com.norbelia.norbelia.ui.polls.PollsViewModel
import com.norbelia.norbelia.ui.services.ServicesViewModel

/**
 * The current trip's view models, grouped so they can be provided and reset together.
 */
class TripViewModels(
    val services: ServicesViewModel,
    val plan: PlanViewModel,
    val packing: PackingViewModel,
    val polls: PollsViewModel,
) {
    /** Resets every trip view model. */
    fun reset() {
        // Reset one after another; if one throws, the ones after it are not reset.
        services.reset()
        plan.reset()
        packing.reset()
        polls.reset()
    }
}

/**
 * Null by default, so screens outside a provided trip must handle having no view models.
 */
val LocalTripViewModels = staticCompositionLocalOf<TripViewModels?> { null }
