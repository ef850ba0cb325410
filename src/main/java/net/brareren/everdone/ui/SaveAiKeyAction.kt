/*
 * Forwards a key to the view model and returns its Boolean result unchanged.
 */
package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel

internal class SaveAiKeyAction(
    private val model: EverdoneViewModel,
) {
    operator fun invoke(key: String): Boolean {
        return model.saveAiKey(key)
    }
}
