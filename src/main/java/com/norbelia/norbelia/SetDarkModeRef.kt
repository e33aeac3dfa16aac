/*
 * Passes its boolean argument straight to the settings view model's setDarkMode, as a one-argument
 * callback.
 */
package com.norbelia.norbelia

import com.norbelia.norbelia.ui.settings.SettingsViewModel

internal class SetDarkModeRef(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        viewModel.setDarkMode(p1)
    }
}
