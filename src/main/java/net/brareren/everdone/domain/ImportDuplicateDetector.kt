/*
 * Flags import candidates that probably duplicate a stored entry or an earlier entry of the same
 * batch. Each candidate is scored against every item in its pool, and the strongest hint is kept,
 * because enum order ranks Exact above Possible above None. A conflicting date, an empty title or
 * two different non-empty categories rule a pair out before any title match is tried.
 */
package net.brareren.everdone.domain

object ImportDuplicateDetector {
    fun detect(existing: List<ImportCandidate>, batch: List<ImportCandidate>): List<ImportDuplicateHint> {
        // The pool is the existing list plus only the batch items before this one, so in a
        // repeated pair only the second copy gets a hint. An empty pool gives None.
        return batch.mapIndexed { index, candidate ->
            (existing + batch.take(index)).maxOfOrNull { compare(candidate, it) } ?: ImportDuplicateHint.None
        }
    }

    fun compare(a: ImportCandidate, b: ImportCandidate): ImportDuplicateHint {
        val left = normalize(a.title)
        val right = normalize(b.title)
        if (left.isEmpty() || right.isEmpty() || datesConflict(a.date, b.date)) return ImportDuplicateHint.None
        val leftCategory = normalizePath(a.categoryPath)
        val rightCategory = normalizePath(b.categoryPath)
        // A category rules a pair out only when both sides have one.
        if (leftCategory.isNotEmpty() && rightCategory.isNotEmpty() && leftCategory != rightCategory) return ImportDuplicateHint.None

        val sameTitle = left == right
        // This checks that both dates are present or both are absent, not that they are equal;
        // conflicting dates were already excluded above.
        val sameDatePresence = (a.date == null && b.date == null) ||
            (a.date != null && b.date != null)
        val sameCategory = leftCategory.isNotEmpty() && rightCategory.isNotEmpty() && leftCategory == rightCategory
        return when {
            sameTitle && sameDatePresence && sameCategory -> ImportDuplicateHint.Exact
            sameTitle || similar(left, right) -> ImportDuplicateHint.Possible
            else -> ImportDuplicateHint.None
        }
    }

    private fun normalize(value: String): String = value.trim().replace(Regex("\\s+"), " ").lowercase()

    private fun normalizePath(value: String): String = value
        .split('/')
        .map(::normalize)
        .filter(String::isNotEmpty)
        .joinToString("/")

    /**
     * Year 2021 with month 3 against 2021-03-14 does not conflict, because a month or day counts
     * only when both sides have it.
     */
    private fun datesConflict(a: AchievementDate?, b: AchievementDate?): Boolean {
        if (a == null || b == null) return false
        return a.year != b.year ||
            (a.monthOrNull != null && b.monthOrNull != null && a.monthOrNull != b.monthOrNull) ||
            (a.dayOrNull != null && b.dayOrNull != null && a.dayOrNull != b.dayOrNull)
    }

    // Dice coefficient over the words longer than two characters.
    private fun similar(a: String, b: String): Boolean {
        val left = Regex("[\\p{L}\\p{N}]+").findAll(a).map(MatchResult::value).filter { it.length > 2 }.toSet()
        val right = Regex("[\\p{L}\\p{N}]+").findAll(b).map(MatchResult::value).filter { it.length > 2 }.toSet()
        val intersection = left.intersect(right).size
        // With three words on each side and two shared, the score is 4/6 ≈ 0.67, which is too low.
        // With three and four words and three shared, it is 6/7 ≈ 0.86, which passes.
        return intersection >= 2 && intersection * 2.0 / (left.size + right.size) >= 0.72
    }
}
