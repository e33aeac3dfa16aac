package com.norbelia.norbelia.ui.shell

import java.util.UUID

/**
 * The main tabs; a tab's route is its screen. Unknown routes fall back to [HOME].
 */
enum class MainTab(val route: String) {
    HOME("home"), EXPENSES("expenses"), CHAT("chat"), ME("me");

    companion object {
        /**
         * A null or unmatched route, such as TRIP_ROUTE, gives HOME.
         */
        fun fromRoute(route: String?): MainTab =
            entries.firstOrNull { it.route == route } ?: HOME

        /** Routes outside the tabs: a single trip and the history. */
        const val TRIP_ROUTE = "trip/{id}"
        const val HISTORY_ROUTE = "history"
        /**
         * Fills the {id} of TRIP_ROUTE with the UUID's string form.
         */
        fun tripRoute(id: UUID): String = "trip/$id"
    }
}
