/*
 * Exposes the view model's AI key deletion as one callable object.
 */
package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel

internal class DeleteAiKeyAction(
    private val model: EverdoneViewModel,
) {
    operator fun invoke() {
        model.deleteAiKey()
    }
}
