/*
 * Renders a skill row for each lazy-list slot: invoke casts the item at index to SkillSummary and
 * hands it, with onSkill and model, to SkillRow. Change checks for scope and index are folded into
 * a mask that decides whether the body runs or the group is skipped.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import net.brareren.everdone.domain.SkillSummary
import net.brareren.everdone.domain.SkillsReadModel

class ItemContent(
    private val items: List<Any?>,
    private val onSkill: (SkillId?) -> Unit,
    private val model: SkillsReadModel,
) : (
    LazyItemScope,
    (Int),
    Composer,
    (Int),
) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark scope and index as changed unless the caller already reported their state
        var dirty = changed
        // Bits 1-2 clear means the caller gave no state for scope: 0b0100 then records a change,
        // 0b0010 none.
        if (changed and 0b0110 == 0) {
            dirty =
                dirty or
                (if (composer.changed(scope)) {
                    0b0100
                } else {
                    0b0010
                })
        }
        // Same for index in bits 4-5.
        if (changed and 0b00110000 == 0) {
            dirty =
                dirty or
                (if (composer.changed(index)) {
                    0b00100000
                } else {
                    0b00010000
                })
        }
        // Only masked value 0b10010010, scope and index unchanged with bit 7 set and bit 0 clear,
        // allows a skip.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Fails at runtime on null or a non-SkillSummary item.
            val it: SkillSummary = items[index] as SkillSummary
            composer.startReplaceGroup(1986209757)
            sourceInformation(composer, "CN(skill)*101@5848L31:SkillsScreen.kt#2rknnu")
            SkillRow(
                it,
                onSkill,
                model,
                composer,
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the row composed earlier for this slot.
            composer.skipToGroupEnd()
        }
    }
}
