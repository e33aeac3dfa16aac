/*
 * Exposes the home view model's load call as a no-argument callback.
 */
package com.norbelia.norbelia

import com.norbelia.norbelia.ui.home.HomeViewModel

internal class HomeLoadRef(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
