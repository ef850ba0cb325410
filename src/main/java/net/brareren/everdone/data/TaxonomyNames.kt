/*
 * Normalizes taxonomy text: names compare by a trimmed lowercase key, and paths split into slash
 * levels and rejoin with spaced slashes.
 */
package net.brareren.everdone.data

object TaxonomyNames {
    fun key(name: String): String = name.trim().lowercase()

    /** Path levels split on ASCII '/', trimmed, with empty levels dropped. */
    fun pathLevels(path: String): List<String> =
        path.split('/').map(String::trim).filter(String::isNotEmpty)

    fun path(levels: List<String>): String = levels.joinToString(" / ")

    fun parseSkills(csv: String): List<String> = parseSkills(listOf(csv))

    /**
     * The first spelling of each key wins, so "Kotlin, kotlin ,," yields ["Kotlin"].
     */
    fun parseSkills(values: List<String>): List<String> =
        values
            .flatMap { value -> value.split(',') }
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinctBy(::key)
}
