/*
 * Shows a dialog for picking an achievement date at year, month or day precision, or for choosing
 * no date at all, and provides two functions that turn such a date into a string key and back. The
 * picker holds precision, year text, month and day as remembered state, rebuilds a candidate date
 * from them on every recomposition, and hands that date to onApply when Save is pressed. Day
 * precision opens a Material date picker dialog. The other precisions open an alert dialog with a
 * year field and, for month precision, a month grid. Both dialogs share the same precision
 * selector and action row.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.TextStyle
import net.brareren.everdone.R
import net.brareren.everdone.domain.AchievementDate

/**
 * Tags the date with its precision, so Month(2023, 7) becomes "M:2023:7" and null becomes an empty
 * string, which editorDate turns back into null.
 */
fun AchievementDate?.editorKey(): String = when (this) {
    null -> ""
    is AchievementDate.Year -> "Y:$year"
    is AchievementDate.Month -> "M:$year:$month"
    is AchievementDate.Day -> "D:$date"
}

/**
 * Chooses the variant by the tag prefix. Any other prefix throws IllegalStateException, and a
 * malformed number or date throws from toInt or LocalDate.parse.
 */
fun String.editorDate(): AchievementDate? = when {
    isEmpty() -> null
    startsWith("Y:") -> AchievementDate.Year(substringAfter(':').toInt())
    // Drops the two-character tag before splitting, so "M:2023:7" gives year 2023 and month 7.
    startsWith("M:") -> substring(2).split(':').let {
        AchievementDate.Month(it[0].toInt(), it[1].toInt())
    }
    // substringAfter keeps the text after the first colon only, so "D:2024-03-05" parses as an ISO
    // date.
    startsWith("D:") -> AchievementDate.Day(LocalDate.parse(substringAfter(':')))
    else -> error("Invalid editor date")
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
fun AchievementDatePicker(
    date: AchievementDate?,
    onDismiss: () -> Unit,
    onApply: (AchievementDate?) -> Unit
) {
    // The first configured locale supplies the month names in the grid.
    val locale = LocalConfiguration.current.locales[0]
    // 0 = year, 1 = month, 2 = day, 3 = no date
    var precision by remember {
        mutableStateOf(
            when (date) {
                is AchievementDate.Year -> 0
                is AchievementDate.Month -> 1
                is AchievementDate.Day -> 2
                null -> 3
            }
        )
    }
    // The year is kept as text so the field can hold partial or invalid input. It defaults to the
    // current year when there is no date.
    var yearText by remember { mutableStateOf((date?.year ?: LocalDate.now().year).toString()) }
    var month by remember { mutableStateOf(date?.monthOrNull) }
    var day by remember { mutableStateOf((date as? AchievementDate.Day)?.date) }
    // Only 1..9999 counts as a year, so "" or "0" gives null, which flags the field as an error
    // and leaves year and month selections null.
    val year = yearText.toIntOrNull()?.takeIf { it in 1..9999 }
    // A null candidate means the input is incomplete, except at precision 3, where null is the
    // intended result.
    val selected = when (precision) {
        0 -> year?.let(AchievementDate::Year)
        1 -> if (year != null && month != null) AchievementDate.Month(year, month!!) else null
        2 -> day?.let(AchievementDate::Day)
        else -> null
    }
    // Moving to a coarser precision clears the finer fields: day is cleared below day precision,
    // and month is also cleared at year precision. Choosing no date (3) keeps both fields, so
    // switching back restores them.
    fun selectPrecision(value: Int) {
        if (value == precision) return
        if (value < 2) day = null
        if (value == 0) month = null
        precision = value
    }
    val precisionPicker = @Composable {
        Text(stringResource(R.string.date_precision_prompt), style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(8.dp))
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // Buttons run day, month, year with values 2, 1, 0. The list index, not the value,
            // sets each segment's shape position.
            listOf(2 to R.string.date_precision_day, 1 to R.string.date_precision_month, 0 to R.string.date_precision_year).forEachIndexed { index, (value, label) ->
                SegmentedButton(selected = precision == value, onClick = { selectPrecision(value) }, shape = SegmentedButtonDefaults.itemShape(index, 3), modifier = Modifier.testTag("date-precision-$value"), contentPadding = PaddingValues(horizontal = 4.dp)) { Text(stringResource(label), fontSize = 12.sp, softWrap = false, maxLines = 1) }
            }
        }
        Spacer(Modifier.height(10.dp))
        FilterChip(selected = precision == 3, onClick = { selectPrecision(3) }, label = { Text(stringResource(R.string.date_clear)) }, modifier = Modifier.testTag("date-no-date"))
    }
    val actions = @Composable {
        // Save is enabled when a candidate exists or no date is chosen, so onApply gets null only
        // for the no-date choice.
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }; Spacer(Modifier.width(8.dp)); Button(onClick = { onApply(selected) }, modifier = Modifier.testTag("date-save"), enabled = selected != null || precision == 3) { Text(stringResource(R.string.save)) } }
    }
    // Day precision draws a separate dialog and returns early, so the alert dialog below never
    // shows at the same time.
    if (precision == 2) {
        // The selection starts at the chosen day's UTC midnight. The displayed month starts at the
        // first of the current year and month, so year 2023 with no month opens January 2023.
        val state = rememberDatePickerState(day?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(), if (year != null) LocalDate.of(year, month ?: 1, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() else null, yearRange = 1..9999)
        LaunchedEffect(state.selectedDateMillis) {
            // Picker millis count from UTC midnight, so dividing by 86,400,000 gives the epoch
            // day. floorDiv keeps dates before 1970 right: -86,400,000 gives day -1, which is
            // 1969-12-31. Year and month are then synced so that a coarser precision keeps them.
            day = state.selectedDateMillis?.let { LocalDate.ofEpochDay(Math.floorDiv(it, 86_400_000L)) }
            day?.let { yearText = it.year.toString(); month = it.monthValue }
        }
        DatePickerDialog(onDismissRequest = onDismiss, confirmButton = actions) {
            DatePicker(state = state, title = { Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(stringResource(R.string.date_question), style = MaterialTheme.typography.titleLarge); Spacer(Modifier.height(12.dp)); precisionPicker() } })
        }
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = actions,
        title = { Text(stringResource(R.string.date_question)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                precisionPicker()
                if (precision != 3) {
                    // Non-digits are dropped and input is capped at four characters, so only "" or
                    // an all-zero entry can fall outside 1..9999.
                    OutlinedTextField(yearText, { yearText = it.filter(Char::isDigit).take(4) }, Modifier.fillMaxWidth().testTag("date-year"), label = { Text(stringResource(R.string.date_year_field)) }, isError = year == null, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                }
                if (precision == 1) {
                    LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxWidth().height(232.dp)) {
                        // The fixed year only serves to look up a Month by number. Grid index
                        // value maps to the 1-based month value + 1.
                        items(12) { value -> FilterChip(month == value + 1, { month = value + 1 }, { Text(YearMonth.of(2024, value + 1).month.getDisplayName(TextStyle.SHORT_STANDALONE, locale)) }, Modifier.padding(3.dp).testTag("date-month-${value + 1}")) }
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    )
}
