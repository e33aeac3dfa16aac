/*
 * Wraps a MessageAlerts instance as a no-argument callback that dismisses its alerts.
 */
package com.norbelia.norbelia

import com.norbelia.norbelia.ui.chat.MessageAlerts

internal class DismissAlertsRef(private val alerts: MessageAlerts) : () -> Unit {
    override fun invoke() {
        alerts.dismiss()
    }
}
