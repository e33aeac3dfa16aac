/*
 * Exposes the settings view model's signOut call as a no-argument callback.
 */
package com.norbelia.norbelia

import com.norbelia.norbelia.ui.settings.SettingsViewModel

internal class SignOutRef(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.signOut()
    }
}
