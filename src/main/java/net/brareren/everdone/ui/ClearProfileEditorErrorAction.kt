/*
 * Wraps the view model's profile-editor error reset in an action object invoked like a function.
 */
package net.brareren.everdone.ui

import kotlinx.coroutines.CoroutineScope
import net.brareren.everdone.EverdoneViewModel

class ClearProfileEditorErrorAction(private val vm: EverdoneViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        vm.clearProfileEditorError()
    }
}
