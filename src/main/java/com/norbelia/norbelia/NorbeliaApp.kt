package com.norbelia.norbelia

import android.app.Application
import com.norbelia.norbelia.data.analytics.Analytics
import com.norbelia.norbelia.data.analytics.Usage
import com.norbelia.norbelia.data.push.PushNotifications
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

/**
 * Builds the Hilt graph, points [Usage] at the injected [Analytics] and creates the push channel.
 */
@HiltAndroidApp(Application::class)
class NorbeliaApp : Hilt_NorbeliaApp() {
    @Inject lateinit var analytics: Analytics

    override fun onCreate() {
        super.onCreate()
        Usage.sink = analytics
        PushNotifications.createChannel(this)
    }
}
