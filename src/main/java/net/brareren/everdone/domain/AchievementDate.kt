/*
 * Models an achievement date known only to the year, the month or the exact day. Each case checks
 * its values when it is built, so invalid values throw. Formatting picks a pattern by locale for
 * each precision. The companion builds dates from nullable parts, sorts them newest first and
 * finds the earliest year.
 */
package net.brareren.everdone.domain

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

sealed interface AchievementDate {
    val year: Int
    /**
     * Year keeps these nulls, while Month and Day override them, and the comparator below relies
     * on this.
     */
    val monthOrNull: Int? get() = null
    val dayOrNull: Int? get() = null

    data class Year(override val year: Int) : AchievementDate {
        init {
            require(year in 1..9999)
        }
    }

    data class Month(override val year: Int, val month: Int) : AchievementDate {
        override val monthOrNull: Int? get() = month
        init {
            // This call is made only to validate the values: YearMonth.of throws DateTimeException
            // when the month is outside 1..12.
            YearMonth.of(year, month)
        }
    }

    data class Day(val date: LocalDate) : AchievementDate {
        init {
            require(date.year in 1..9999)
        }

        override val year: Int get() = date.year
        override val monthOrNull: Int? get() = date.monthValue
        override val dayOrNull: Int? get() = date.dayOfMonth
    }

    fun format(locale: Locale): String {
        // Month uses the standalone month pattern LLLL; Day puts the day first only for Russian
        // and the month first for other locales.
        return when (this) {
            is Year -> year.toString()
            is Month -> YearMonth.of(
                year,
                month
            ).format(
                DateTimeFormatter.ofPattern(
                    "LLLL uuuu",
                    locale
                )
            )
            is Day -> date.format(
                DateTimeFormatter.ofPattern(
                    if (locale.language == "ru") {
                        "d MMMM uuuu"
                    } else {
                        "MMMM d, uuuu"
                    },
                    locale
                )
            )
        }
    }

    fun timelineLabel(locale: Locale): String {
        if (this is Day) {
            // Only Day is shortened here, by dropping the year; Year and Month fall back to the
            // full format.
            return date.format(DateTimeFormatter.ofPattern(if (locale.language == "ru") "d MMMM" else "MMMM d", locale))
        }
        return format(locale)
    }

    /**
     * In newestFirst a missing month or day counts as 0, so Month(2020, 5) sorts before
     * Year(2020).
     */
    companion object {
        // Missing dates sort after all known ones.
        val newestFirst: Comparator<AchievementDate?> =
            compareByDescending<AchievementDate?> { it?.year ?: Int.MIN_VALUE }
                .thenByDescending { it?.monthOrNull ?: 0 }
                .thenByDescending { it?.dayOrNull ?: 0 }

        fun monthName(year: Int, month: Int, locale: Locale): String =
            YearMonth.of(year, month).format(DateTimeFormatter.ofPattern("LLLL", locale))

        /**
         * The parts must nest: a month needs a year and a day needs a month, or require throws
         * IllegalArgumentException. All nulls yield null.
         */
        fun fromComponents(year: Int?, month: Int?, day: Int?): AchievementDate? {
            if (year == null) {
                require(month == null && day == null)
                return null
            }
            if (month == null) {
                require(day == null)
                return Year(year)
            }
            if (day == null) {
                return Month(year, month)
            }
            // LocalDate.of throws DateTimeException for an impossible day such as 2021-02-30.
            return Day(LocalDate.of(year, month, day))
        }

        /**
         * Returns null when the input is empty or holds no non-null dates.
         */
        fun earliestKnownYear(dates: Iterable<AchievementDate?>): Int? =
            dates.mapNotNull { it?.year }.minOrNull()
    }
}
