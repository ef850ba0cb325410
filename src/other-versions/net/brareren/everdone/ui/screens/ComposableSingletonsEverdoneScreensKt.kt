/*
 * Holds a fixed set of composable lambdas, each wrapped once by composableLambdaInstance and kept
 * in a val of this object, so every use shares one instance. Each body renders only constants: a
 * string resource, a Material icon, fixed spacing, an indeterminate spinner or the theme's error
 * color, and none reads state from a caller. The declared type decides where a value can be
 * passed. Plain ones fit slots with no receiver, RowScope ones run as content laid out in a row,
 * and the single LazyItemScope one runs as a lazy list item body. No call order is needed; every
 * val is built when the object is first accessed.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import net.brareren.everdone.R

/**
 * Stateless composable lambdas shared by the screens in EverdoneScreens.kt.
 */
internal object `ComposableSingletons$EverdoneScreensKt` {
    val `lambda$_1079262352`: @Composable () -> Unit = composableLambdaInstance(
        -1079262352,
        false,
        @Composable {
        }) as @Composable () -> Unit

    /**
     * The integer is the key argument of composableLambdaInstance, and each val here passes its
     * own, with none repeated. False is passed for the tracked argument. The body captures
     * nothing, so one stored instance works for every caller. The trailing cast gives the value
     * the function type that slots declare, here with a RowScope receiver.
     */
    val `lambda$992116698`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        992116698,
        false,
        @Composable fun RowScope.() {
            // stringResource runs each time the lambda is composed, not when the object is built,
            // so the label follows the current locale and configuration even though the lambda
            // instance is created only once.
            Text(stringResource(R.string.delete))
        }) as @Composable RowScope.() -> Unit

    val `lambda$_356016872`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -356016872,
        false,
        @Composable fun RowScope.() {
            // Text-only RowScope content like the delete label above; the row receiver lets it sit
            // inside any row-based slot, with the text as its only child.
            Text(stringResource(R.string.cancel))
        }) as @Composable RowScope.() -> Unit

    val `lambda$_225625324`: @Composable () -> Unit = composableLambdaInstance(
        -225625324,
        false,
        @Composable {
            // The delete icon has a null content description, so accessibility services skip it
            // and only nearby text is announced.
            Icon(Icons.Default.Delete, contentDescription = null)
        }) as @Composable () -> Unit

    val `lambda$_899692109`: @Composable () -> Unit = composableLambdaInstance(
        -899692109,
        false,
        @Composable {
            // Plain no-receiver text slot; it and the next val carry the question and warning
            // strings for deleting an achievement.
            Text(stringResource(R.string.delete_achievement_question))
        }) as @Composable () -> Unit

    val `lambda$_1573758894`: @Composable () -> Unit = composableLambdaInstance(
        -1573758894,
        false,
        @Composable {
            Text(stringResource(R.string.delete_achievement_warning))
        }) as @Composable () -> Unit

    val `lambda$_28421970`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -28421970,
        false,
        @Composable fun RowScope.() {
            // This icon carries the delete string as its content description, while the Text after
            // it shows the same string.
            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete))
            // The 6dp spacer is the gap between icon and label inside the row; the edit content
            // below uses the same 6dp, while the sample-data content uses 8dp.
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.delete))
        }) as @Composable RowScope.() -> Unit

    val `lambda$_1451868176`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1451868176,
        false,
        @Composable fun RowScope.() {
            // Unlike the delete content above, this icon has a null description, so only the edit
            // Text is announced.
            Icon(Icons.Default.Edit, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.edit))
        }) as @Composable RowScope.() -> Unit

    val `lambda$1981657882`: @Composable () -> Unit = composableLambdaInstance(
        1981657882,
        false,
        @Composable {
            // Icon-only content, so the back string passed as content description is the only
            // label assistive tools get.
            Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back))
        }) as @Composable () -> Unit

    val `lambda$_856070247`: @Composable () -> Unit = composableLambdaInstance(
        -856070247,
        false,
        @Composable {
            // Single Text in a no-receiver slot; the about-you val after it follows the same
            // shape.
            Text(stringResource(R.string.your_name))
        }) as @Composable () -> Unit

    val `lambda$879963010`: @Composable () -> Unit = composableLambdaInstance(
        879963010,
        false,
        @Composable {
            Text(stringResource(R.string.about_you_optional))
        }) as @Composable () -> Unit

    val `lambda$2098123011`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        2098123011,
        false,
        @Composable fun RowScope.() {
            // Text-only row content, with no icon or spacer, unlike the delete and edit contents
            // earlier.
            Text(stringResource(R.string.begin_story))
        }) as @Composable RowScope.() -> Unit

    val `lambda$753059734`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        753059734,
        false,
        @Composable fun RowScope.() {
            Text(stringResource(R.string.backup_restore))
        }) as @Composable RowScope.() -> Unit

    val `lambda$_248506512`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -248506512,
        false,
        @Composable fun RowScope.() {
        }) as @Composable RowScope.() -> Unit

    val `lambda$2091536447`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        2091536447,
        false,
        @Composable fun RowScope.() {
            // Science icon with no description; the Text two steps later gives the row its
            // announced label.
            Icon(Icons.Default.Science, contentDescription = null)
            // 8dp gap here versus 6dp in the delete and edit rows, so changing one does not change
            // the others.
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.debug_fill_sample_data))
        }) as @Composable RowScope.() -> Unit

    val `lambda$1743293058`: @Composable () -> Unit = composableLambdaInstance(
        1743293058,
        false,
        @Composable {
            // Icon-only content, so the import-text string serves as its content description; the
            // same string appears as visible text in a row content further down.
            Icon(Icons.Default.AutoAwesome, contentDescription = stringResource(R.string.import_text))
        }) as @Composable () -> Unit

    val `lambda$_76386668`: @Composable () -> Unit = composableLambdaInstance(
        -76386668,
        false,
        @Composable {
            Text(stringResource(R.string.search_story))
        }) as @Composable () -> Unit

    val `lambda$1739100821`: @Composable () -> Unit = composableLambdaInstance(
        1739100821,
        false,
        @Composable {
            // Search icon with a null description, so only the search-story text from the val
            // above is announced where both appear.
            Icon(Icons.Default.Search, contentDescription = null)
        }) as @Composable () -> Unit

    val `lambda$74155226`: @Composable () -> Unit = composableLambdaInstance(
        74155226,
        false,
        @Composable {
            Text(stringResource(R.string.favorites))
        }) as @Composable () -> Unit

    val `lambda$1854621239`: @Composable () -> Unit = composableLambdaInstance(
        1854621239,
        false,
        @Composable {
            // Favorite icon with no description; the favorites text val above is the announced
            // label when both are shown.
            Icon(Icons.Default.Favorite, contentDescription = null)
        }) as @Composable () -> Unit

    val `lambda$1883201340`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1883201340,
        false,
        @Composable fun RowScope.() {
            Text(stringResource(R.string.import_text))
        }) as @Composable RowScope.() -> Unit

    val `lambda$1783892698`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1783892698,
        false,
        @Composable fun RowScope.() {
            // Text-only row content; the cancel content right after it renders the same cancel
            // string as the other cancel vals.
            Text(stringResource(R.string.ai_continue))
        }) as @Composable RowScope.() -> Unit

    val `lambda$_1962534376`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1962534376,
        false,
        @Composable fun RowScope.() {
            Text(stringResource(R.string.cancel))
        }) as @Composable RowScope.() -> Unit

    val `lambda$579281843`: @Composable () -> Unit = composableLambdaInstance(
        579281843,
        false,
        @Composable {
            // Plain text slot holding the AI privacy title string.
            Text(stringResource(R.string.ai_privacy_title))
        }) as @Composable () -> Unit

    val `lambda$1297688888`: @Composable () -> Unit = composableLambdaInstance(
        1297688888,
        false,
        @Composable {
        }) as @Composable () -> Unit

    val `lambda$521555795`: @Composable () -> Unit = composableLambdaInstance(
        521555795,
        false,
        @Composable {
            // Row places the spinner and the working text side by side; CenterVertically centers
            // the 24dp spinner against the text line.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With no progress value the indicator is indeterminate and keeps spinning while
                // this content is shown.
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
                // 16dp spacer is the gap between spinner and text; it is wider than the icon-label
                // gaps elsewhere here.
                Spacer(Modifier.width(16.dp))
                Text(stringResource(R.string.editor_working))
            }
        }) as @Composable () -> Unit

    val `lambda$1119900380`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1119900380,
        false,
        @Composable fun RowScope.() {
            // Renders the same delete, cancel, question and warning strings as the vals near the
            // top of the object, but as separate instances with their own keys, so editing one set
            // leaves the other unchanged.
            Text(stringResource(R.string.delete))
        }) as @Composable RowScope.() -> Unit

    val `lambda$1668440602`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1668440602,
        false,
        @Composable fun RowScope.() {
            Text(stringResource(R.string.cancel))
        }) as @Composable RowScope.() -> Unit

    val `lambda$_84710475`: @Composable () -> Unit = composableLambdaInstance(
        -84710475,
        false,
        @Composable {
            Text(stringResource(R.string.delete_achievement_question))
        }) as @Composable () -> Unit

    val `lambda$_1957924012`: @Composable () -> Unit = composableLambdaInstance(
        -1957924012,
        false,
        @Composable {
            Text(stringResource(R.string.delete_achievement_warning))
        }) as @Composable () -> Unit

    val `lambda$1517088013`: @Composable () -> Unit = composableLambdaInstance(
        1517088013,
        false,
        @Composable {
            // Icon-only close content, so the close string is given as content description and is
            // its only label for assistive tools.
            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close))
        }) as @Composable () -> Unit

    val `lambda$_2091538154`: @Composable () -> Unit = composableLambdaInstance(
        -2091538154,
        false,
        @Composable {
            // Plain text slot holding the achievement-field string; the story-optional val after
            // it follows the same shape.
            Text(stringResource(R.string.achievement_field))
        }) as @Composable () -> Unit

    val `lambda$_670747851`: @Composable () -> Unit = composableLambdaInstance(
        -670747851,
        false,
        @Composable {
            Text(stringResource(R.string.story_optional))
        }) as @Composable () -> Unit

    val `lambda$_702713461`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -702713461,
        false,
        @Composable fun RowScope.() {
            // Text-only row content; the cancel, retry and without contents that follow share this
            // same one-Text shape.
            Text(stringResource(R.string.ai_suggest))
        }) as @Composable RowScope.() -> Unit

    val `lambda$466414864`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        466414864,
        false,
        @Composable fun RowScope.() {
            Text(stringResource(R.string.cancel))
        }) as @Composable RowScope.() -> Unit

    val `lambda$_1866489380`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1866489380,
        false,
        @Composable fun RowScope.() {
            Text(stringResource(R.string.ai_retry))
        }) as @Composable RowScope.() -> Unit

    val `lambda$1857225669`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1857225669,
        false,
        @Composable fun RowScope.() {
            Text(stringResource(R.string.ai_without))
        }) as @Composable RowScope.() -> Unit

    val `lambda$_703344238`: @Composable () -> Unit = composableLambdaInstance(
        -703344238,
        false,
        @Composable {
            // Plain text slot holding the skills hint; the skill-input hint after it is a separate
            // val with its own key.
            Text(stringResource(R.string.skills_hint))
        }) as @Composable () -> Unit

    val `lambda$_720818523`: @Composable () -> Unit = composableLambdaInstance(
        -720818523,
        false,
        @Composable {
            Text(stringResource(R.string.skill_input_hint))
        }) as @Composable () -> Unit

    /**
     * The LazyItemScope receiver means this value fits only where a lazy list expects an item
     * body, not a plain or row slot.
     */
    val `lambda$780273589`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        780273589,
        false,
        @Composable fun LazyItemScope.() {
            // The color comes from MaterialTheme when the item is composed, so the message follows
            // whichever color scheme wraps the list.
            Text(
                stringResource(R.string.editor_operation_failed),
                color = MaterialTheme.colorScheme.error
            )
        }) as @Composable LazyItemScope.() -> Unit

    val `lambda$_508896326`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -508896326,
        false,
        @Composable fun RowScope.() {
            // Text-only row content holding the save string; the delete-achievement content after
            // it has the same shape.
            Text(stringResource(R.string.save_to_everdone))
        }) as @Composable RowScope.() -> Unit

    val `lambda$968538743`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        968538743,
        false,
        @Composable fun RowScope.() {
            Text(stringResource(R.string.delete_achievement))
        }) as @Composable RowScope.() -> Unit

    val `lambda$_1127288684`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1127288684,
        false,
        @Composable fun RowScope.() {
            // Text-only row contents for discarding or continuing, placed next to the
            // unsaved-changes title and message vals that follow.
            Text(stringResource(R.string.discard_changes))
        }) as @Composable RowScope.() -> Unit

    val `lambda$769690774`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        769690774,
        false,
        @Composable fun RowScope.() {
            Text(stringResource(R.string.continue_editing))
        }) as @Composable RowScope.() -> Unit

    val `lambda$_214761701`: @Composable () -> Unit = composableLambdaInstance(
        -214761701,
        false,
        @Composable {
            Text(stringResource(R.string.unsaved_changes_title))
        }) as @Composable () -> Unit

    val `lambda$733728028`: @Composable () -> Unit = composableLambdaInstance(
        733728028,
        false,
        @Composable {
            // Like every body here, this one reads only a string resource, so a new entry needs a
            // capture-free body wrapped the same way, with a key not used above and a cast
            // matching the slot's receiver.
            Text(stringResource(R.string.unsaved_changes_message))
        }) as @Composable () -> Unit
}
