/*
 * Covers the trip sheet in the UI: creating a trip through the Jalali picker, the name rule on
 * edit, a failed save, and copying and sharing an invite. draftRules and jalaliDates call
 * TripDraft and the date helpers directly. Results are read back from the server through trips, or
 * from the clipboard and the started chooser.
 */
package com.norbelia.norbelia.home

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.InvitePreview
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.domain.formatDayRange
import com.norbelia.norbelia.domain.fromJalali
import com.norbelia.norbelia.domain.jalaliMonthLength
import com.norbelia.norbelia.domain.toJalali
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.onboarding.OnboardingPrefs
import com.norbelia.norbelia.ui.trips.TripDraft
import com.norbelia.norbelia.ui.trips.TripProblem
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Creating and editing a trip, its invite link and the form's rules. */
class TripFormTest : AppTest() {
    private fun waitGone(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty() }

    private fun trips(me: java.util.UUID) = standIn.call<List<Trip>>(me, "GET", "v1/trips?status=active")

    @Test fun createFirstTripThenTheTour() {
        val me = standIn.signIn()
        // Today's Jalali year and month, used to work out the expected start date.
        val (y, m, _) = LocalDate.now().toJalali()
        launch()
        waitForTag("new_trip_tile").tap()
        compose.onNodeWithTag("trip_name").performTextInput(" kavir ")
        compose.onNodeWithTag("trip_destination").performTextInput("yazd")
        // Days 10 to 12 of next Jalali month.
        compose.onNodeWithTag("trip_start_date").tap()
        compose.onNodeWithTag(text(R.string.picker_next_month)).tap()
        for (day in listOf("10", "12")) {
            // Days are matched by their Persian digits inside the picker only, so other numbers on
            // screen do not match. The first tap sets the start day and the second the end day,
            // giving 3 days.
            compose.onNode(hasText(day.toPersianDigits()) and hasAnyAncestor(hasTestTag("jalali_picker"))).tap()
        }
        compose.onNodeWithText(text(R.string.scene_desert)).tap()
        compose.onNodeWithTag("trip_meet").performTextInput("meydan")
        compose.onNodeWithTag("trip_meet_time").tap()
        // Confirms the time picker without changing it, so the saved time is its default, checked
        // below as 08:00.
        waitForTag("time_picker_ok").tap()
        compose.onNodeWithTag("trip_save").tap()
        waitForTag("tour_skip").tap()
        waitForTag("road_card")

        // Month 12 rolls over to month 1 of the next year. If today is in month 12 of 1404, the
        // start is 1405/1/10.
        val start = if (m == 12) fromJalali(y + 1, 1, 10) else fromJalali(y, m + 1, 10)
        val trip = trips(me).single()
        assertEquals(listOf("kavir", "yazd", start, 3, "meydan", "08:00", Trip.Scene.desert),
            listOf(trip.name, trip.destination, trip.startDate, trip.lengthDays, trip.meetLabel, trip.meetTime, trip.scene))
        assertTrue(OnboardingPrefs(context).tourSeen())
    }

    /**
     * A one-letter name shows the name problem and disables save. Typing two more letters makes
     * xyz, which saves.
     */
    @Test fun editRefusesAShortName() {
        val me = standIn.signIn()
        standIn.trip(me)
        launch()
        waitForTag("home_edit_trip").tap()
        compose.onNodeWithTag("trip_name").performTextClearance()
        compose.onNodeWithTag("trip_name").performTextInput("x")
        waitForText(text(R.string.trip_form_problem_name))
        compose.onNodeWithTag("trip_save").assertIsNotEnabled()
        compose.onNodeWithTag("trip_name").performTextInput("yz")
        compose.onNodeWithTag("trip_save").tap()
        waitGone("trip_form_sheet")
        assertEquals(listOf("xyz"), trips(me).map { it.name })
    }

    @Test fun aFailedSaveKeepsTheFormWithItsMessage() {
        standIn.trip(standIn.signIn())
        launch()
        waitForTag("home_edit_trip").tap()
        server.close()
        compose.onNodeWithTag("trip_save").tap()
        waitForText(text(R.string.trip_form_failed))
        compose.onNodeWithTag("trip_form_sheet").assertExists()
    }

    @Test fun createCopyAndShareAnInvite() {
        val me = standIn.signIn()
        val trip = standIn.trip(me)
        val app = launch()
        waitForTag("home_edit_trip").tap()
        compose.onNodeWithText(text(R.string.invite_create)).tap()
        waitForTag("invite_url")
        compose.onNode(hasText(text(R.string.invite_copy)) and hasAnyAncestor(hasTestTag("invite_panel"))).tap()
        val url = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // Stripping the join-link prefix leaves the invite token, which the server resolves back
        // to the trip.
        val token = url.removePrefix("https://tripapp.example/join/")
        assertEquals(trip.id, standIn.call<InvitePreview>(me, "GET", "v1/invites/$token").tripId)
        compose.onNodeWithText(text(R.string.trip_form_cancel)).tap()

        // The home card shares its own link through the system chooser.
        waitGone("trip_form_sheet")
        waitForTag("invite_share").tap()
        var chooser: Intent? = null
        app.onActivity { chooser = shadowOf(it).nextStartedActivity }
        // The chooser wraps the share intent in EXTRA_INTENT, and the message is that inner
        // intent's EXTRA_TEXT.
        val message = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(message, Regex("https://tripapp.example/join/\\w+").containsMatchIn(message))
    }

    /**
     * A valid draft is trimmed on output, and its blank meet label becomes null on create. A
     * missing meet time is null on create but an empty string on patch. A two-letter name and 30
     * days pass, while a one-letter name and 0 or 31 days fail.
     */
    @Test fun draftRules() {
        val day = LocalDate.of(2025, 3, 21)
        val ok = TripDraft(name = "  ab ", destination = " yazd ", startDate = day, lengthDays = 30, meetLabel = "  ")
        assertNull(ok.problem)
        val create = ok.toCreate()!!
        assertEquals(listOf("ab", "yazd", null, null), listOf(create.name, create.destination, create.meetLabel, create.meetTime))
        assertEquals("", ok.toPatch(simplifyDebts = true)!!.meetTime)
        // Only the first problem counts, in the form's order.
        val cases = mapOf(
            ok.copy(name = " a ", destination = "") to TripProblem.NAME,
            ok.copy(destination = " ", lengthDays = 0) to TripProblem.DESTINATION,
            ok.copy(lengthDays = 0) to TripProblem.DAYS,
            ok.copy(lengthDays = 31) to TripProblem.DAYS,
        )
        // Any draft with a problem gives null from both toCreate and toPatch.
        for ((draft, problem) in cases) {
            assertEquals(problem, draft.problem)
            assertNull(draft.toCreate())
            assertNull(draft.toPatch(false))
        }
    }

    @Test fun jalaliDates() {
        // Nowruz, the 30th Esfand of leap 1403, the 29th of 1404, and a day in Azar.
        val days = mapOf(
            LocalDate.of(2025, 3, 21) to Triple(1404, 1, 1),
            LocalDate.of(2025, 3, 20) to Triple(1403, 12, 30),
            LocalDate.of(2026, 3, 20) to Triple(1404, 12, 29),
            LocalDate.of(2026, 12, 16) to Triple(1405, 9, 25),
        )
        for ((day, jalali) in days) {
            assertEquals(jalali, day.toJalali())
            assertEquals(day, fromJalali(jalali.first, jalali.second, jalali.third))
        }
        // Month 6 has 31 days and month 7 has 30. The last month has 30 days in leap 1403 and 29
        // in 1404.
        assertEquals(listOf(31, 30, 30, 29), listOf(jalaliMonthLength(1404, 6), jalaliMonthLength(1404, 7),
            jalaliMonthLength(1403, 12), jalaliMonthLength(1404, 12)))
        val azar = LocalDate.of(2026, 12, 16)
        // One day, a three-day range within a month, and three days from day 29 of a 30-day month,
        // which ends on day 1 of the next month.
        assertEquals(listOf("۲۵ آذر", "۲۵ تا ۲۷ آذر", "۲۹ آذر تا ۱ دی"),
            listOf(formatDayRange(azar, 1), formatDayRange(azar, 3), formatDayRange(azar.plusDays(4), 3)))
    }
}
