/*
 * Maps a category name to a default icon key. The name is split into lowercase words, and the
 * kinds are tried in declaration order until one has a stem that some word starts with. Each
 * kind's key and stems come from the rule extension.
 */
package net.brareren.everdone.ui.screens

/**
 * Declaration order is the match priority: when stems of several kinds match, the earlier kind
 * wins.
 */
private enum class NodeIconKind {
    MOBILE,
    MOUNTAINS,
    HIKING,
    SPORT,
    CAREER,
    ENGINEERING,
    MUSIC,
    CREATIVITY,
    TRANSPORT,
    AVIATION,
    WATER,
    TRAVEL,
    LEADERSHIP,
    TEACHING,
    MAKING,
    GENERIC
}

/**
 * The icon a category has until one is chosen: that of the first kind with a stem that starts a
 * word of the name (in English or Russian), else the generic one.
 */
internal fun defaultNodeIconKey(name: String): String {
    // Splits on runs of anything but letters and digits, after a locale-independent lowercase, so
    // "Road-trip, Alps" gives road, trip, alps. A leading separator leaves an empty first word,
    // which no stem can start.
    val words = name.lowercase().split(Regex("[^\\p{L}\\p{N}]+"))
    // Example: "Road-trip, Alps" gives MOUNTAINS through "alp" before TRAVEL is tried. "Career
    // change" gives CAREER through "career", before TRANSPORT, whose stem "car" would also match.
    val kind = NodeIconKind.entries.firstOrNull { kind ->
        kind.rule.second.any { stem -> words.any { it.startsWith(stem) } }
    } ?: NodeIconKind.GENERIC
    return kind.rule.first
}

/**
 * A kind's icon key (a Material icon name) and the word stems that call for it.
 */
private val NodeIconKind.rule: Pair<String, List<String>>
    get() = when (this) {
        NodeIconKind.MOBILE -> "smartphone" to listOf("mobile", "phone", "app", "android", "ios", "мобил", "телефон", "приложен")
        NodeIconKind.MOUNTAINS -> "landscape" to listOf("mountain", "climb", "alp", "ski", "гор", "альпин", "скалолаз", "лыж")
        NodeIconKind.HIKING -> "hiking" to listOf("hik", "trek", "walk", "camp", "поход", "трек", "прогул")
        NodeIconKind.SPORT -> "fitness_center" to listOf("sport", "run", "fitness", "gym", "marathon", "football", "спорт", "бег", "фитнес", "марафон", "футбол")
        NodeIconKind.CAREER -> "work" to listOf("career", "work", "job", "business", "office", "карьер", "работ", "бизнес")
        NodeIconKind.ENGINEERING -> "engineering" to listOf("engineer", "code", "coding", "program", "software", "develop", "tech", "инженер", "програм", "разработ", "код")
        NodeIconKind.MUSIC -> "music_note" to listOf("music", "guitar", "piano", "sing", "song", "музык", "гитар", "пиани", "пени", "песн")
        NodeIconKind.CREATIVITY -> "palette" to listOf("art", "creat", "design", "draw", "paint", "photo", "writ", "творч", "искусств", "дизайн", "рисов", "живоп", "фото")
        NodeIconKind.TRANSPORT -> "directions_car" to listOf("car", "driv", "bike", "cycl", "moto", "авто", "машин", "вело", "вожд", "мото")
        // Stems are compared as exact prefixes, so spellings with е and with ё are both listed.
        NodeIconKind.AVIATION -> "flight" to listOf("fly", "flight", "pilot", "plane", "aviat", "авиа", "полет", "полёт", "пилот", "самолет", "самолёт")
        NodeIconKind.WATER -> "pool" to listOf("swim", "sea", "sail", "div", "surf", "water", "плав", "мор", "парус", "дайв", "серф", "вод")
        NodeIconKind.TRAVEL -> "luggage" to listOf("travel", "trip", "journey", "tour", "путеш", "поездк", "туризм")
        NodeIconKind.LEADERSHIP -> "groups" to listOf("lead", "manag", "team", "mentor", "лидер", "руковод", "управлен", "команд")
        NodeIconKind.TEACHING -> "school" to listOf("teach", "school", "study", "learn", "educat", "univers", "course", "language", "учеб", "учит", "обуч", "школ", "препод", "курс", "язык")
        NodeIconKind.MAKING -> "handyman" to listOf("make", "craft", "build", "diy", "wood", "repair", "ремесл", "мастер", "строит", "ремонт", "столяр")
        // With no stems GENERIC never matches here and is only reached through the fallback.
        NodeIconKind.GENERIC -> "category" to emptyList()
    }
