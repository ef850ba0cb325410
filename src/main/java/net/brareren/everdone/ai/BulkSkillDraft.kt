/*
 * Holds one suggested skill within a bulk-import draft.
 */
package net.brareren.everdone.ai

/**
 * Only existing skills start selected; new ones must be ticked.
 */
data class BulkSkillDraft(val name: String, val isNew: Boolean, val selected: Boolean = !isNew)
