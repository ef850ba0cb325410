/*
 * Renders a list of achievements as a year-grouped timeline in one lazy list, with collapsible
 * years, a year picker that scrolls to the chosen year, and a closing section for undated entries.
 * TimelineModel.build groups the input into years, months and events. TimelineScreen emits list
 * items in a fixed order, and timelineYearIndices walks the same model in the same order to find
 * where each year header sits. The collapsed-year list is shared by the headers, the picker and
 * that index calculation, so a jump is held as pending until indices for the current layout exist.
 * TimelineEventRow draws one entry: a line and dot, title, optional day label, category path and
 * photo.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.brareren.everdone.R
import net.brareren.everdone.domain.AchievementDate
import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.domain.TimelineEvent
import net.brareren.everdone.domain.TimelineModel
import net.brareren.everdone.domain.TimelineYear

/**
 * Returns the list index of each year's sticky header, keyed by year number, by counting the items
 * TimelineScreen emits before it; the count must match that emit order exactly or jumps land on
 * the wrong row. Example: 2024 has two months with 3 and 1 events, and 2023 is collapsed. 2024
 * maps to 1 and the cursor moves to 2, then 2+1+3=6, then 6+1+1=8, so 2023 maps to 8. A collapsed
 * year counts only its header. Undated items come after every year and are never counted. An empty
 * model yields an empty map.
 */
internal fun timelineYearIndices(model: TimelineModel, collapsed: Set<Int>): Map<Int, Int> {
    val targets = mutableMapOf<Int, Int>()
    // LazyColumn items: 0 is the title, year sections start at index 1.
    var cursor = 1

    model.years.forEach { year ->
        targets[year.year] = cursor
        cursor++ // Year header.
        if (year.year !in collapsed) {
            year.months.forEach { month ->
                cursor += 1 + month.events.size // Month label plus events.
            }
            // The section label is counted only when year-only events exist, which is the same
            // condition TimelineScreen uses before it emits the label.
            if (year.yearOnlyEvents.isNotEmpty()) {
                cursor += 1 + year.yearOnlyEvents.size // Year-only section label plus events.
            }
        }
    }
    return targets
}

@Composable
fun TimelineScreen(
    list: List<AchievementWithDetails>,
    onAdd: () -> Unit,
    onOpen: (AchievementWithDetails) -> Unit
) {
    // The model is rebuilt only when the list key differs from the one in the previous
    // composition; otherwise the cached grouping is reused.
    val model = remember(list) { TimelineModel.build(list) }
    // An empty model shows the screen header and an add-first call to action, then returns early,
    // so none of the list state below is created.
    if (model.isEmpty) {
        Column(Modifier.fillMaxSize()) {
            MainScreenHeader(stringResource(R.string.nav_timeline), Modifier.padding(24.dp))
            EmptyCollectionState(
                icon = Icons.Default.History,
                titleRes = R.string.empty_timeline_title,
                descriptionRes = R.string.empty_timeline_description,
                buttonRes = R.string.add_first_achievement,
                onCreate = onAdd
            )
        }
        return
    }

    val context = LocalContext.current
    // The first configured locale is used both for month names and for uppercasing them, which
    // keeps case rules consistent with the language shown.
    val locale = context.resources.configuration.locales[0]
    val listState = rememberLazyListState()
    // rememberSaveable keeps the collapsed years as a list of year numbers across configuration
    // changes; it is converted to a set before the index calculation.
    val collapsedYearsState = rememberSaveable { mutableStateOf(listOf<Int>()) }
    var collapsedYears by collapsedYearsState
    val yearPickerState = rememberSaveable { mutableStateOf(false) }
    var yearPickerVisible by yearPickerState
    // The pending jump uses plain remember rather than rememberSaveable, so a request still
    // waiting when the activity is recreated is dropped and not replayed.
    val pendingYearJumpState = remember { mutableStateOf<Int?>(null) }
    var pendingYearJump by pendingYearJumpState
    // Indices are recomputed whenever the model or the collapsed list changes, because collapsing
    // a year removes its month and event rows and shifts every later header.
    val yearIndices = remember(model, collapsedYears) {
        timelineYearIndices(model, collapsedYears.toSet())
    }

    // The effect restarts when either the requested year or the indices change. If the year has no
    // index, nothing scrolls. Pending is cleared in both cases, so an old request cannot fire on a
    // later layout change.
    LaunchedEffect(pendingYearJump, yearIndices) {
        pendingYearJump?.let { year ->
            yearIndices[year]?.let { listState.scrollToItem(it) }
            pendingYearJump = null
        }
    }
    if (yearPickerVisible) {
        AlertDialog(
            onDismissRequest = { yearPickerVisible = false },
            confirmButton = {
                TextButton(onClick = { yearPickerVisible = false }, content = ComposableSingletonsTimelineScreenKt.closeButtonText)
            },
            title = ComposableSingletonsTimelineScreenKt.chooseYearTitle,
            text = {
                LazyColumn(
                    modifier = Modifier
                        .heightIn(max = 400.dp)
                        .testTag("timeline-year-picker-list")
                ) {
                    // Choosing a year expands it, closes the picker and asks for the jump, which
                    // then waits for indices recomputed for the expanded layout.
                    items(
                        model.years.size,
                        YearKeyLookup({ TimelineYearNumber(it as TimelineYear) }, model.years),
                        YearContentTypeLookup({ null }, model.years)
                    ) { YearItemContent(model.years, yearPickerState, collapsedYearsState, pendingYearJumpState)(this, it) }
                }
            }
        )
    }

    // Items are emitted in this order: title, then for each year the header, each month label with
    // its events, and the year-only label with its events, then the undated section.
    // timelineYearIndices relies on exactly this order.
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .testTag("timeline-list"),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 32.dp)
    ) {
        // The title is always item 0, which is why year indices start at 1.
        item(key = "timeline/title", contentType = "title", content = ComposableSingletonsTimelineScreenKt.timelineHeader)

        // Each year header is sticky, so it stays pinned while that year's rows scroll beneath it.
        // Its key holds the year number, keeping it unique in the list.
        model.years.forEach { year ->
            stickyHeader(key = "timeline/year/${year.year}", contentType = "year") {
                TimelineYearHeader(
                    year = year,
                    collapsed = year.year in collapsedYears,
                    onChooseYear = { yearPickerVisible = true },
                    onToggle = {
                        collapsedYears = if (year.year in collapsedYears) {
                            collapsedYears - year.year
                        } else {
                            collapsedYears + year.year
                        }
                    }
                )
            }

            // A collapsed year emits only its header, matching the single cursor step in
            // timelineYearIndices.
            if (year.year !in collapsedYears) {
                year.months.forEach { month ->
                    item(
                        key = "timeline/month/${year.year}/${month.month}",
                        contentType = "month"
                    ) {
                        // Month names come from AchievementDate.monthName for the year, month and
                        // locale, then are uppercased in that same locale.
                        TimelineSectionLabel(
                            AchievementDate.monthName(year.year, month.month, locale)
                                .uppercase(locale)
                        )
                    }
                    // Every event key has the form "timeline/event/" plus the event id, in the
                    // month, year-only and undated sections alike. Lazy list keys must be unique
                    // across the whole list, so an event id may appear only once in the model.
                    items(
                        count = month.events.size,
                        key = EventKeyLookup({ "timeline/event/${(it as TimelineEvent).id}" }, month.events),
                        contentType = EventContentTypeLookup({ "event" }, month.events)
                    ) { EventRowItemContent(month.events, onOpen)(this, it) }
                }
                if (year.yearOnlyEvents.isNotEmpty()) {
                    item(
                        key = "timeline/year-only/${year.year}",
                        contentType = "section",
                        content = ComposableSingletonsTimelineScreenKt.throughoutYearLabel
                    )
                    items(
                        count = year.yearOnlyEvents.size,
                        key = YearOnlyEventKeyLookup({ "timeline/event/${(it as TimelineEvent).id}" }, year.yearOnlyEvents),
                        contentType = YearOnlyEventContentTypeLookup({ "event" }, year.yearOnlyEvents)
                    ) { YearOnlyEventRowItemContent(year.yearOnlyEvents, onOpen)(this, it) }
                }
            }
        }

        if (model.undatedEvents.isNotEmpty()) {
            // The undated header paints the theme background so rows scrolling beneath it while it
            // is pinned do not show through.
            stickyHeader(key = "timeline/undated", contentType = "section") {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.background)
                        .testTag("timeline-undated-section")
                ) {
                    TimelineSectionLabel(stringResource(R.string.date_unknown), secondary = true)
                    // The hint appears only when there are no dated years at all, meaning every
                    // entry is undated.
                    if (model.years.isEmpty()) {
                        Text(
                            text = stringResource(R.string.timeline_undated_hint),
                            modifier = Modifier.padding(start = 30.dp, bottom = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            items(
                count = model.undatedEvents.size,
                key = UndatedEventKeyLookup({ "timeline/event/${(it as TimelineEvent).id}" }, model.undatedEvents),
                contentType = UndatedEventContentTypeLookup({ "event" }, model.undatedEvents)
            ) { TimelineEventItem(model.undatedEvents, onOpen)(this, it) }
        }
    }
}

/**
 * Splits the header into two targets: the year and its count open the year picker, and the
 * trailing icon button toggles collapse. Both strings are resolved here because stringResource is
 * composable and cannot be called inside the non-composable semantics block.
 */
@Composable
private fun TimelineYearHeader(
    year: TimelineYear,
    collapsed: Boolean,
    onChooseYear: () -> Unit,
    onToggle: () -> Unit
) {
    val stateText = stringResource(if (collapsed) R.string.timeline_collapsed else R.string.timeline_expanded)
    val actionLabel = stringResource(if (collapsed) R.string.timeline_expand else R.string.timeline_collapse)
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(
            onClick = onChooseYear,
            modifier = Modifier
                .weight(1f)
                .testTag("timeline-year-${year.year}"),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.background
        ) {
            Row(
                Modifier
                    .heightIn(min = 48.dp)
                    .padding(start = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    year.year.toString(),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.width(12.dp))
                // year.count is passed twice, once to choose the plural form and once as the
                // number formatted into it.
                Text(
                    pluralStringResource(R.plurals.timeline_year_count, year.count, year.count),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // Screen readers hear the current state through stateDescription and the action a tap
        // performs through contentDescription. The icon itself has no description, so nothing is
        // announced twice.
        IconButton(
            onClick = onToggle,
            modifier = Modifier
                .testTag("timeline-collapse-${year.year}")
                .semantics {
                    stateDescription = stateText
                    contentDescription = actionLabel
                }
        ) {
            // The downward ExpandMore chevron is turned 180 degrees while the year is expanded, so
            // it points up then and down when collapsed.
            Icon(
                Icons.Default.ExpandMore,
                contentDescription = null,
                modifier = Modifier.rotate(if (collapsed) 0f else 180f)
            )
        }
    }
}

@Composable
internal fun TimelineSectionLabel(label: String, secondary: Boolean = false) {
    Text(
        label,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 30.dp, top = 18.dp, bottom = 8.dp),
        color = if (secondary) MaterialTheme.colorScheme.onSurfaceVariant
        else MaterialTheme.colorScheme.primary,
        style = if (secondary) MaterialTheme.typography.labelMedium
        else MaterialTheme.typography.labelLarge
    )
}

@Composable
internal fun TimelineEventRow(
    event: TimelineEvent,
    onOpen: (AchievementWithDetails) -> Unit
) {
    val achievement = event.achievement
    val context = LocalContext.current
    val locale = context.resources.configuration.locales[0]
    val lineColor = MaterialTheme.colorScheme.outlineVariant
    val dotColor = MaterialTheme.colorScheme.primary
    // height(IntrinsicSize.Min) gives the row a definite height from its content. That lets the
    // Canvas fillMaxHeight, so the vertical line spans the full row and meets the lines of
    // neighbouring rows. mergeDescendants makes a screen reader read the row as one button, while
    // the Canvas and photo clear their own semantics.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .height(IntrinsicSize.Min)
            .clickable(role = Role.Button) { onOpen(achievement) }
            .semantics(mergeDescendants = true) {}
            .testTag("timeline-event-${event.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Canvas(
            Modifier
                .width(26.dp)
                .fillMaxHeight()
                .clearAndSetSemantics {}
        ) {
            // The line runs 10dp in from the start, inside the 26dp canvas. The dot sits 18dp from
            // the top, so it stays near the title however tall the row grows.
            val lineX = 10.dp.toPx()
            drawLine(lineColor, Offset(lineX, 0f), Offset(lineX, size.height), strokeWidth = 1.dp.toPx())
            drawCircle(dotColor, radius = 4.dp.toPx(), center = Offset(lineX, 18.dp.toPx()))
        }
        Row(
            Modifier
                .weight(1f)
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(achievement.title, style = MaterialTheme.typography.titleMedium)
                // Only an AchievementDate.Day gets a date line. For any other date type the safe
                // cast yields null and no text is drawn.
                Spacer(Modifier.height(3.dp))
                (event.date as? AchievementDate.Day)?.let { date ->
                    Text(
                        date.timelineLabel(locale),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // The category path is joined with " › ". An empty path produces no line at all,
                // rather than a blank one.
                if (achievement.categoryPath.isNotEmpty()) {
                    Text(
                        achievement.categoryPath.joinToString(" › ") { it.name },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The photo has a fixed 72dp width at 4:3, clipped to rounded corners, and applies the
            // achievement's stored photoTransform. It is removed from semantics, so the merged row
            // description holds only text.
            TimelinePhoto(
                uri = achievement.coverUri,
                modifier = Modifier
                    .width(72.dp)
                    .aspectRatio(4f / 3f)
                    .clip(RoundedCornerShape(8.dp))
                    .testTag("timeline-photo-${event.id}")
                    .clearAndSetSemantics {},
                transform = achievement.achievement.photoTransform
            )
        }
    }
}
