@file:JvmName("CharacterProfileKt")

package net.brareren.everdone.domain

import kotlin.random.Random

/** Favorites have three draw weight; all rows otherwise have equal weight. */
fun selectMemory(
    items: List<AchievementWithDetails>,
    previousId: Long? = null,
    draw: (Int) -> Int = Random::nextInt
): Long? {
    // Skip the previously shown row, unless it is the only one.
    val candidates = items.filter { it.id != previousId }.ifEmpty { items }
    if (candidates.isEmpty()) return null
    val totalWeight = candidates.sumOf { if (it.favorite) 3 else 1 }
    var point = draw(totalWeight)
    require(point in 0 until totalWeight)
    // For weights 1,3,1 and point 2, the point steps 2→1→-2, so the second row wins.
    return (candidates.firstOrNull {
        point -= if (it.favorite) 3 else 1
        point < 0
    } ?: candidates.last()).id
}
