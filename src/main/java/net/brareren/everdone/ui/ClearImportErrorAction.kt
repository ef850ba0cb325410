/*
 * Wraps the view model's import-error reset as a suspend function value that takes a scope.
 */
package net.brareren.everdone.ui

import kotlinx.coroutines.CoroutineScope
import net.brareren.everdone.EverdoneViewModel

internal class ClearImportErrorAction(private val vm: EverdoneViewModel) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument goes unused.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        vm.clearImportError()
    }
}
