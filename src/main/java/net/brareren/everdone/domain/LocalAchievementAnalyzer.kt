/*
 * Turns pasted text into import drafts without any network call. Each non-blank line becomes one
 * draft, kept in line order. The category and skill come from the first keyword group found in the
 * lowercased line. The labels are Russian when the line contains Cyrillic.
 */
package net.brareren.everdone.domain

class LocalAchievementAnalyzer : AchievementAnalyzer {
    override suspend fun analyze(text: String): List<ImportDraft> = text
        .lineSequence()
        .map { it.trim().removePrefix("-").removePrefix("•").trim() }
        .filter { it.isNotBlank() }
        .map { title -> title.toDraft() }
        .toList()

    private fun String.toDraft(): ImportDraft {
        val lower = lowercase()
        // Any Cyrillic letter switches the suggested category names to Russian.
        val isRussian = any { it in '\u0410'..'\u044f' || it == 'ё' || it == 'Ё' }
        fun containsAny(vararg words: String): Boolean = words.any { lower.contains(it) }

        // The first matching branch wins, and keywords match as substrings. For example, "Wrote
        // code for a robot marathon" hits "marathon" first and gets Sport and Running. Generic
        // "sport" is checked only after the more specific groups.
        val (category, skills) = when {
            containsAny("бег", "марафон", "run", "marathon") -> (if (isRussian) "Спорт" else "Sport") to (if (isRussian) "Бег" else "Running")
            containsAny("код", "программ", "android", "робот", "program", "code", "robot") -> (if (isRussian) "Технологии / Разработка" else "Technology / Development") to (if (isRussian) "Программирование" else "Programming")
            containsAny("гитар", "музык", "пел", "guitar", "music", "sang") -> (if (isRussian) "Творчество / Музыка" else "Creativity / Music") to (if (isRussian) "Музыка" else "Music")
            containsAny("гора", "горы", "восхожд", "mountain", "climb") -> (if (isRussian) "Спорт / Туризм" else "Sport / Outdoors") to (if (isRussian) "Альпинизм" else "Mountaineering")
            containsAny("путеше", "страна", "город", "travel", "visited") -> (if (isRussian) "Путешествия" else "Travel") to ""
            containsAny("работ", "профес", "карьер", "career", "work", "job") -> (if (isRussian) "Карьера" else "Career") to ""
            containsAny("мото", "машин", "права", "motor", "driv") -> (if (isRussian) "Транспорт" else "Transport") to (if (isRussian) "Вождение" else "Driving")
            containsAny("спорт", "sport") -> (if (isRussian) "Спорт" else "Sport") to ""
            else -> (if (isRussian) "Личное" else "Personal") to ""
        }
        // Only the first character is uppercased. Skills are "" when no skill fits.
        return ImportDraft(replaceFirstChar { it.uppercase() }, category, skills)
    }
}
