package com.norbelia.norbelia.ui.onboarding

import android.content.Context
import android.content.SharedPreferences

/**
 * First-run flags. Each flag, once marked, stays set for the install.
 */
class OnboardingPrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("norbelia_onboarding", Context.MODE_PRIVATE)

    /** Has the carousel intro been acknowledged? */
    fun introSeen(): Boolean = prefs.getBoolean(KEY_INTRO_SEEN, false)
    fun markIntroSeen() {
        // apply() writes in the background, and no method in this class sets either flag back to
        // false.
        prefs.edit().putBoolean(KEY_INTRO_SEEN, true).apply()
    }

    /** Has the keyboard tour been marked as seen? */
    fun tourSeen(): Boolean = prefs.getBoolean(KEY_TOUR_SEEN, false)
    fun markTourSeen() {
        prefs.edit().putBoolean(KEY_TOUR_SEEN, true).apply()
    }

    private companion object {
        /**
         * These strings are the names saved on the device; renaming one makes existing installs
         * read false again and reshow that step.
         */
        const val KEY_INTRO_SEEN = "intro_seen"
        const val KEY_TOUR_SEEN = "tour_seen"
    }
}
