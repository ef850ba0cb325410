/*
 * Turns a key function over index and draft into a key lookup by index alone.
 */
package net.brareren.everdone.ui.screens

import net.brareren.everdone.domain.ImportDraft

private class ImportDraftItemKey(
    private val key: (Int, ImportDraft) -> Any,
    private val items: List<ImportDraft>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        val item = items[i]
        return key(i, item)
    }
}
