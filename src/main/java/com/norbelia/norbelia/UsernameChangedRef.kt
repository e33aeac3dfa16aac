/*
 * Forwards its string argument unchanged to the settings view model's onUsernameChanged, as a
 * one-argument callback.
 */
package com.norbelia.norbelia

import com.norbelia.norbelia.ui.settings.SettingsViewModel

internal class UsernameChangedRef(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.onUsernameChanged(p1)
    }
}
