/*
 * Exposes the settings view model's saveUsername call as a no-argument callback.
 */
package com.norbelia.norbelia

import com.norbelia.norbelia.ui.settings.SettingsViewModel

internal class SaveUsernameRef(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.saveUsername()
    }
}
