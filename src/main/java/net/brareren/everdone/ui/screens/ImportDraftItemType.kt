/*
 * Content-type lookup that indexes items, so a bad index throws, and always returns null.
 */
package net.brareren.everdone.ui.screens

import net.brareren.everdone.domain.ImportDraft

private class ImportDraftItemType(private val items: List<ImportDraft>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
