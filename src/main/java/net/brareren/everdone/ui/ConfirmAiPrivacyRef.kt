/*
 * Packages the view model's AI privacy confirmation as a plain no-argument function value.
 */
package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel

internal class ConfirmAiPrivacyRef(private val viewModel: EverdoneViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmAiPrivacy()
    }
}
