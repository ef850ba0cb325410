/*
 * Packages the view model's bulk AI privacy confirmation as a plain no-argument function value.
 */
package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel

internal class ConfirmAiBulkPrivacyRef(private val viewModel: EverdoneViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmAiBulkPrivacy()
    }
}
