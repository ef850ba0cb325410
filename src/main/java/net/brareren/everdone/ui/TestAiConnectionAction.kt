/*
 * Exposes the view model's AI connection test as one callable object.
 */
package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel

internal class TestAiConnectionAction(
    private val model: EverdoneViewModel,
) {
    operator fun invoke() {
        model.testAiConnection()
    }
}
