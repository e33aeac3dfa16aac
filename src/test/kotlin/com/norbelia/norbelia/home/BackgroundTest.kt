/*
 * Checks app behaviour that sits outside any one screen, with activities launched under
 * Robolectric. It covers the notification permission prompt, push token registration and where a
 * notice leads, analytics events, and the offline note with the cached Me tab. Effects are read
 * back from the test server (devices, events, current trip) or from Robolectric shadows.
 */
package com.norbelia.norbelia.home

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.net.ConnectivityManager
import androidx.compose.ui.test.onAllNodesWithTag
import com.google.firebase.messaging.RemoteMessage
import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Me
import com.norbelia.norbelia.data.push.NorbeliaMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What runs behind the screens: push, analytics, the offline note and tab caches. */
class BackgroundTest : AppTest() {
    /**
     * The first launch asks for POST_NOTIFICATIONS and nothing else. A second launch asks for
     * nothing, so the app remembers that it already asked.
     */
    @Test fun notificationPermissionIsAskedOnce() {
        standIn.signIn()
        val first = launch()
        waitForTag("home_title")
        first.onActivity { assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList()) }
        first.close()
        launch().onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
    }

    @Test fun pushRegistersTheDeviceAndItsNoticeOpensTheTarget() {
        val me = standIn.signIn()
        val ali = server.user("09120000002", "ali")
        val trip = standIn.trip(me, ali)
        standIn.trip(me, name = "yazd")
        // Firebase is not set up here: the app starts without registering.
        launch().close()
        assertEquals(emptyMap<String, Any>(), server.devices())

        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The messaging service is built directly and its callbacks are called by hand, in place
        // of a Firebase delivery.
        val service = Robolectric.buildService(NorbeliaMessagingService::class.java).create().get()
        service.onNewToken("fcm-1")
        waitFor { server.devices() == mapOf("fcm-1" to me) }
        // A data-only message: the notice's content text comes from body, and its tap target
        // follows trip_id.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").setData(mapOf(
            "kind" to "expense_added", "trip_id" to trip.id.toString(), "title" to "shomal", "body" to "ali: benzin")).build())
        val notice = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("ali: benzin", shadowOf(notice).contentText)

        // Launching the notice's saved intent opens expenses and makes the notice's trip the
        // user's current one on the server.
        launch(shadowOf(notice.contentIntent).savedIntent)
        waitForText(text(R.string.expenses_title))
        waitFor { standIn.call<Me>(me, "GET", "v1/me").currentTripId == trip.id }
    }

    @Test fun analyticsReachTheServer() {
        standIn.signIn()
        launch()
        waitForTag("tab_me").tap()
        // The event list is read under its lock because the server may add events while the test
        // reads. Views of both the home and me screens must arrive.
        waitFor {
            synchronized(server.events) { server.events.mapNotNull { it.data?.get("screen") } }.containsAll(listOf("home", "me"))
        }
    }

    @Test fun offlineNoteAndTabCacheFollowConnectivity() {
        standIn.signIn()
        val app = launch()
        waitForTag("tab_me").tap()
        waitForText("sara")
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        val callbacks = shadowOf(manager).networkCallbacks
        // Every registered callback gets the event, so any listener the app registered sees the
        // loss.
        callbacks.forEach { it.onLost(network) }
        waitForTag("offline_note")
        callbacks.forEach { it.onAvailable(network) }
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("offline_note").fetchSemanticsNodes().isEmpty() }

        // With the server out of reach, the tab paints what it cached.
        app.close()
        server.close()
        launch()
        waitForTag("tab_me").tap()
        waitForText("sara")
    }
}
