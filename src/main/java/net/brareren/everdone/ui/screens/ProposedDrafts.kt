package net.brareren.everdone.ui.screens

import net.brareren.everdone.domain.ImportDraft
import net.brareren.everdone.domain.LocalAchievementAnalyzer

/**
 * Runs the [net.brareren.everdone.domain.LocalAchievementAnalyzer] locally and returns the
 * proposed drafts.
 */
internal suspend fun analyzeProposed(source: String): List<ImportDraft> {
    // A new analyzer is built on every call, and all analysis runs on the device.
    val analyzer = LocalAchievementAnalyzer()
    return analyzer.analyze(source)
}
