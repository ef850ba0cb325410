/*
 * Unit-tests AchievementDate without Robolectric: fromComponents picks Year, Month or Day from
 * whichever of year, month and day are given, impossible combinations throw, and the newestFirst
 * comparator orders dates with finer ones first and undated ones last.
 */
package net.brareren.everdone.domain

import java.time.DateTimeException
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class AchievementDateTest {
    @Test
    fun componentsGiveThePrecisionTheyHold() {
        // No components at all give null, not an exception.
        assertNull(AchievementDate.fromComponents(null, null, null))
        assertEquals(AchievementDate.Year(2020), AchievementDate.fromComponents(2020, null, null))
        assertEquals(AchievementDate.Month(2020, 5), AchievementDate.fromComponents(2020, 5, null))
        assertEquals(AchievementDate.Day(LocalDate.of(2020, 5, 17)), AchievementDate.fromComponents(2020, 5, 17))
    }

    @Test
    fun impossibleComponentsAreRefused() {
        // A month without a year, or a day without a month, throws IllegalArgumentException;
        // values outside the calendar, such as 30 February 2021 or month 13, throw java.time's
        // DateTimeException instead.
        assertThrows(IllegalArgumentException::class.java) { AchievementDate.fromComponents(null, 5, null) }
        assertThrows(IllegalArgumentException::class.java) { AchievementDate.fromComponents(2020, null, 3) }
        assertThrows(DateTimeException::class.java) { AchievementDate.fromComponents(2021, 2, 30) }
        assertThrows(DateTimeException::class.java) { AchievementDate.Month(2020, 13) }
        // Year 0 is refused by the Year type itself, not only by fromComponents.
        assertThrows(IllegalArgumentException::class.java) { AchievementDate.Year(0) }
    }

    @Test
    fun newestFirstPutsFinerDatesFirstAndUndatedLast() {
        val day = AchievementDate.Day(LocalDate.of(2020, 5, 17))
        val month = AchievementDate.Month(2020, 5)
        val year = AchievementDate.Year(2020)
        val older = AchievementDate.Year(2019)
        // The input is in reverse of the expected order: within 2020 the Day 17 May sorts before
        // the Month May, which sorts before the Year 2020, then 2019, then null.
        val sorted = listOf(null, older, year, month, day).sortedWith(AchievementDate.newestFirst)
        assertEquals(listOf(day, month, year, older, null), sorted)
    }
}
