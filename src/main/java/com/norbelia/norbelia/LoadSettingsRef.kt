/*
 * Exposes the settings view model's load call as a no-argument callback.
 */
package com.norbelia.norbelia

import com.norbelia.norbelia.ui.settings.SettingsViewModel

internal class LoadSettingsRef(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
