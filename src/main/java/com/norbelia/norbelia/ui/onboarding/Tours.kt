package com.norbelia.norbelia.ui.onboarding

import androidx.compose.runtime.Composable
import com.norbelia.norbelia.R

/** Preference file and keys for onboarding state. */
private const val PREFS = "norbelia_onboarding"
/**
 * Stored key names: renaming one, or PREFS, leaves values saved under the old name unread.
 */
private const val INTRO_SEEN = "intro_seen"
private const val TOUR_SEEN = "tour_seen"

/**
 * Onboarding intro: what Norbelia is and how to invite people. Built on the shared [Slides] tour;
 * [onDone] runs when it finishes.
 */
@Composable
fun IntroTour(onDone: () -> Unit) {
    // tour tells this tour apart from FeatureTour, which passes "feature_tour".
    Slides(
        slides = IntroSlides,
        doneLabel = R.string.intro_done,
        onDone = onDone,
        tour = "intro",
    )
}

/**
 * Six slides in display order, each with its own TourLoop animation.
 */
private val IntroSlides = listOf(
    Slide(R.string.intro_1_title, R.string.intro_1_body, picture = R.drawable.intro_01_welcome, motion = TourLoop.Wave),
    Slide(R.string.intro_2_title, R.string.intro_2_body, picture = R.drawable.intro_02_invite, motion = TourLoop.Float),
    Slide(R.string.intro_3_title, R.string.intro_3_body, picture = R.drawable.intro_03_expenses, motion = TourLoop.Pulse),
    Slide(R.string.intro_4_title, R.string.intro_4_body, picture = R.drawable.intro_04_vote, motion = TourLoop.Tilt),
    Slide(R.string.intro_5_title, R.string.intro_5_body, picture = R.drawable.intro_05_plan, motion = TourLoop.Drift),
    Slide(R.string.intro_6_title, R.string.intro_6_body, picture = R.drawable.intro_06_packing, motion = TourLoop.Hop),
)

/**
 * A feature tour built on the shared [Slides] tour; [onDone] runs when it finishes.
 */
@Composable
fun FeatureTour(
    onDone: () -> Unit,
) {
    Slides(
        slides = TourSlides,
        doneLabel = R.string.tour_done,
        onDone = onDone,
        tour = "feature_tour",
    )
}

/**
 * Slides show in list order. The third positional argument is the icon; accent is set only on
 * slides 2 and 5.
 */
private val TourSlides = listOf(
    Slide(R.string.tour_1_title, R.string.tour_1_body, R.drawable.ic_hs_invite_ticket),
    Slide(R.string.tour_2_title, R.string.tour_2_body, R.drawable.ic_hs_add_expense, accent = true),
    Slide(R.string.tour_3_title, R.string.tour_3_body, R.drawable.ic_hs_vote_signpost),
    Slide(R.string.tour_4_title, R.string.tour_4_body, R.drawable.ic_hs_plan_map),
    Slide(R.string.tour_5_title, R.string.tour_5_body, R.drawable.ic_hs_packing_suitcase, accent = true),
    Slide(R.string.tour_6_title, R.string.tour_6_body, R.drawable.ic_hs_chat_clouds),
)
