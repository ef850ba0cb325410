/*
 * Draws the year at a given index as a full-width button that shows the year number and its count.
 * A click writes three caller-owned states in order: it closes the year picker, expands that year,
 * and sets it as the jump target.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import net.brareren.everdone.domain.TimelineYear

internal class YearItemContent(
  private val items: List<TimelineYear>,
  private val showYearPicker: MutableState<Boolean>,
  private val collapsedYears: MutableState<List<Int>>,
  private val jumpToYear: MutableState<Int?>,
) {
  @Composable
  operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
    val year = items[index]
    val onClick = remember(showYearPicker, collapsedYears, year) {
      {
        showYearPicker.value = false
        // filterNot removes every match, duplicates included, so [2020, 2021, 2020] becomes [2021]
        // for year 2020; assigning a new list replaces the state value.
        collapsedYears.value = collapsedYears.value.filterNot { it == year.year }
        jumpToYear.value = year.year
      }
    }
    TextButton(
      onClick = onClick,
      modifier = Modifier.fillMaxWidth().testTag("timeline-jump-${year.year}"),
    ) {
      Text(
        text = year.year.toString(),
        modifier = Modifier.weight(1f),
      )
      Text(text = year.count.toString())
    }
  }
}
