/*
 * Exposes the settings view model's removeAvatar call as a no-argument callback.
 */
package com.norbelia.norbelia

import com.norbelia.norbelia.ui.settings.SettingsViewModel

internal class RemoveAvatarRef(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.removeAvatar()
    }
}
