/*
 * Forwards a nullable string and a byte array, unchanged and in order, to the settings view
 * model's pickAvatar.
 */
package com.norbelia.norbelia

import com.norbelia.norbelia.ui.settings.SettingsViewModel

internal class PickAvatarRef(private val viewModel: SettingsViewModel) : (String?, ByteArray) -> Unit {
    override fun invoke(p1: String?, p2: ByteArray) {
        viewModel.pickAvatar(p1, p2)
    }
}
