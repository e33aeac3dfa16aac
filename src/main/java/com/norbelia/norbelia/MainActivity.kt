/*
 * Hosts the whole app in one Compose tree and picks its top-level screen from three inputs: a join
 * token, the signed-in flag and whether the intro tour was seen. The join token is read from the
 * intent's URI on every start and on new intents, and notification extras become a deep link
 * parked in a shared inbox. A set join token wins over everything else, so any write to it,
 * whether from an intent, the join-by-code provider or a stored pending join, recomposes straight
 * into the join flow. Otherwise signed-in users get the main screens, and signed-out users get the
 * intro once, then the sign-in gate. Bar icon colours are recomputed after each recomposition.
 */
package com.norbelia.norbelia

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.WindowCompat
import com.norbelia.norbelia.data.analytics.Usage
import com.norbelia.norbelia.data.auth.AuthRepository
import com.norbelia.norbelia.data.cache.Connectivity
import com.norbelia.norbelia.data.cache.DiskCache
import com.norbelia.norbelia.data.chat.ChatRepository
import com.norbelia.norbelia.data.chat.PushedMessages
import com.norbelia.norbelia.data.expenses.ExpensesRepository
import com.norbelia.norbelia.data.history.HistoryRepository
import com.norbelia.norbelia.data.home.HomeRepository
import com.norbelia.norbelia.data.join.JoinRepository
import com.norbelia.norbelia.data.join.PendingJoin
import com.norbelia.norbelia.data.notifications.NotificationsRepository
import com.norbelia.norbelia.data.packing.PackingRepository
import com.norbelia.norbelia.data.plan.PlanRepository
import com.norbelia.norbelia.data.polls.PollsRepository
import com.norbelia.norbelia.data.profile.ProfileRepository
import com.norbelia.norbelia.data.push.PushRegistrar
import com.norbelia.norbelia.data.realtime.RealtimeClient
import com.norbelia.norbelia.data.services.ServicesRepository
import com.norbelia.norbelia.data.trips.TripFormRepository
import com.norbelia.norbelia.domain.DeepLink
import com.norbelia.norbelia.domain.linkFor
import com.norbelia.norbelia.ui.chat.LocalChatImages
import com.norbelia.norbelia.ui.home.LocalJoinByCode
import com.norbelia.norbelia.ui.onboarding.IntroTour
import com.norbelia.norbelia.ui.onboarding.OnboardingPrefs
import com.norbelia.norbelia.ui.shell.DeepLinkInbox
import com.norbelia.norbelia.ui.shell.LocalDeepLinkInbox
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.SkyTime
import com.norbelia.norbelia.ui.theme.skyTime
import dagger.hilt.android.AndroidEntryPoint
import java.time.LocalTime
import javax.inject.Inject

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var auth: AuthRepository
    @Inject lateinit var profile: ProfileRepository
    @Inject lateinit var tripForm: TripFormRepository
    @Inject lateinit var chat: ChatRepository
    @Inject lateinit var packing: PackingRepository
    @Inject lateinit var notifications: NotificationsRepository
    @Inject lateinit var push: PushRegistrar
    @Inject lateinit var realtime: RealtimeClient
    @Inject lateinit var joinRepository: JoinRepository
    @Inject lateinit var appState: AppState
    @Inject lateinit var home: HomeRepository
    @Inject lateinit var expenses: ExpensesRepository
    @Inject lateinit var services: ServicesRepository
    @Inject lateinit var plan: PlanRepository
    @Inject lateinit var polls: PollsRepository
    @Inject lateinit var history: HistoryRepository
    @Inject lateinit var diskCache: DiskCache
    @Inject lateinit var connectivity: Connectivity

    /**
     * Held in Compose state so that any write swaps the screen at once; null means no join flow is
     * open.
     */
    private var joinToken by mutableStateOf<String?>(null)
    /**
     * One inbox for the activity's lifetime, provided to the composition; a link goes into its
     * pending slot for a screen to read.
     */
    private val deepLinks = DeepLinkInbox()

    /** Reads the launch intent; a deep link is only taken on a fresh start, not on recreation. */
    private fun takeLinks(firstStart: Boolean) {
        // Read even on recreation, so an unfinished join survives a rotation; the join screen
        // clears the intent data when done so it is not read again.
        joinToken = joinTokenOf(intent)
        // A recreated activity can still see the notification's extras, and this guard keeps it
        // from opening the same target twice.
        if (firstStart) {
            deepLinkOf(intent)?.let { deepLinks.pending = it }
        }
    }

    /** The invite token of a /join/<token> link, or null. */
    private fun joinTokenOf(intent: Intent?): String? = intent?.data
        ?.takeIf { it.pathSegments.firstOrNull() == "join" }
        ?.pathSegments?.getOrNull(1)

    /** The screen a push notification points at, from its extras. */
    private fun deepLinkOf(intent: Intent?): DeepLink? {
        // Ordinary launches and invite links have no kind extra, so they yield null and keep their
        // extras.
        val kind = intent?.getStringExtra("kind") ?: return null
        // trip_id may be absent, in which case linkFor receives null.
        val link = linkFor(kind, intent.getStringExtra("trip_id"))
        if (kind == "message") {
            // Message notifications also carry the text, which is handed over before the extras
            // are removed below.
            PushedMessages.offer(intent.getStringExtra("message"))
        }
        // A notification is one-shot: its extras are consumed once read.
        intent.removeExtra("kind")
        intent.removeExtra("trip_id")
        intent.removeExtra("message")
        return link
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent runs only for a join link, so a later recreation reads that token; an intent
        // without one leaves any current token untouched.
        joinTokenOf(intent)?.let { joinToken = it; setIntent(intent) }
        deepLinkOf(intent)?.let { deepLinks.pending = it }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the foreground, not only on creation.
        Usage.appOpen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme is in place when the window is set up.
        setTheme(R.style.Theme_Hamsafar)
        super.onCreate(savedInstanceState)
        // A null bundle means a fresh start rather than a recreation.
        takeLinks(savedInstanceState == null)
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // No forced scrim behind the navigation bar.
            window.isNavigationBarContrastEnforced = false
        }
        setContent {
            // The preference is nullable; null is treated as light here and below.
            val darkModeState = appState.darkMode.collectAsState()
            CompositionLocalProvider(
                LocalLayoutDirection provides LayoutDirection.Rtl,
                LocalChatImages provides chat.images,
                LocalJoinByCode provides { token -> joinToken = token },
                LocalDeepLinkInbox provides deepLinks,
            ) {
                HamsafarTheme(darkModeState.value ?: false) {
                    val view = LocalView.current
                    val dark = darkModeState.value ?: false
                    val signedIn = appState.signedIn.collectAsState()
                    val onboarding = remember { OnboardingPrefs(applicationContext) }
                    // True while the intro tour still has to be shown.
                    val showIntro = remember { mutableStateOf(!onboarding.introSeen()) }
                    // Runs after every recomposition, so the clock is only checked then. Example:
                    // signed out, intro seen, light theme, sky at Night gives true && true &&
                    // (false || true) = true, so light icons; during the intro the middle clause
                    // is false, so dark icons.
                    SideEffect {
                        val now = LocalTime.now()
                        val night = skyTime(now.hour, now.minute) == SkyTime.Night
                        // Light bar icons are needed off the join screen, past the intro,
                        // on a dark theme or on the night sky of the signed-out door.
                        val darkBars = joinToken == null &&
                            (signedIn.value || !showIntro.value) &&
                            (dark || (!signedIn.value && night))
                        WindowCompat.getInsetsController(window, view).apply {
                            isAppearanceLightNavigationBars = !darkBars
                            isAppearanceLightStatusBars = !darkBars
                        }
                    }
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background,
                    ) {
                        // A join link kept across sign-in, taken once the user is signed in.
                        val pendingJoin = remember { PendingJoin(applicationContext) }
                        // Bumped when leaving the join screen, so the signed-in screens reload.
                        var reload by remember { mutableIntStateOf(0) }
                        // Keyed on the sign-in flag, so a join link stored before sign-in is
                        // picked up as soon as the flag turns true.
                        LaunchedEffect(signedIn.value) {
                            if (signedIn.value) pendingJoin.take()?.let { joinToken = it }
                        }
                        // The join flow takes precedence and is always drawn in the light theme.
                        joinToken?.let { token ->
                            HamsafarTheme(false) {
                                JoinHost(joinRepository,
                                    token, signedIn.value, pendingJoin, {
                                    joinToken = null
                                    // The link is used up: a recreation doesn't read it again.
                                    intent.data = null
                                    // Changing the key below discards the signed-in screens'
                                    // remembered state, so they rebuild.
                                    reload += 1
                                })
                            }
                        } ?: if (signedIn.value) {
                            // Runs each time this branch enters composition, e.g. after sign-in or
                            // after leaving the join screen.
                            LaunchedEffect(Unit) { push.register() }
                            key(reload) {
                                SignedIn(
                                    appState,
                                    home,
                                    expenses,
                                    chat,
                                    profile,
                                    notifications,
                                    realtime,
                                    services,
                                    plan,
                                    packing,
                                    polls,
                                    history,
                                    tripForm,
                                    diskCache, connectivity)
                            }
                        } else {
                            // Set once the intro is finished, so the sign-in gate opens ready.
                            val gateReady = remember { mutableStateOf(false) }
                            // This flag starts from the stored preference, so the tour shows only
                            // until it is finished once.
                            if (showIntro.value) {
                                HamsafarTheme(false) {
                                    IntroTour {
                                        // The order matters: the seen flag is saved first, so the
                                        // next launch skips the tour, while gateReady stays true
                                        // only for this composition.
                                        onboarding.markIntroSeen()
                                        gateReady.value = true
                                        showIntro.value = false
                                    }
                                }
                            } else {
                                SignedOut(auth, profile, appState, pendingJoin,
                                    gateReady.value)
                            }
                        }
                    }
                }
            }
        }
    }
}
