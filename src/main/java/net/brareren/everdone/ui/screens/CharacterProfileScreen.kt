/*
 * Draws the character profile screen: a header with photo or initials, name, description and
 * counts, then either an empty-story prompt or a rotating memory card, branch rows and highlight
 * cards, and finally timeline and backup links. Everything is read from EverdoneUiState, and the
 * summary figures come from a CharacterProfile that is rebuilt only when the achievements or the
 * skills read model change. User actions leave only through the callback parameters. The photo
 * surface is driven by the open handler and busy flag that rememberPositionedPhotoSelection
 * returns, and each BranchRow resolves its icon key through nodeMaterialIcon by reflection.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.brareren.everdone.EverdoneUiState
import net.brareren.everdone.R
import net.brareren.everdone.data.AppearanceKeys
import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.domain.CharacterBranch
import net.brareren.everdone.domain.CharacterProfile
import net.brareren.everdone.domain.PhotoTransform
import net.brareren.everdone.domain.selectMemory
import java.util.Locale

/**
 * The default onPhotoPositioned drops the PhotoTransform and forwards only name and uri to
 * onPhotoSelected, so a caller that passes nothing loses the chosen framing. onDiscardPhoto and
 * onOpenBackup default to doing nothing.
 */
@Composable
fun ProfileScreen(
    state: EverdoneUiState,
    onAdd: () -> Unit,
    onImport: () -> Unit,
    onOpen: (AchievementWithDetails) -> Unit,
    onBranch: (Long) -> Unit,
    onTimeline: () -> Unit,
    onPhotoSelected: (String?, String?) -> Unit,
    photoBusy: Boolean,
    photoFailed: Boolean,
    onDismissPhotoError: () -> Unit,
    onSettings: () -> Unit,
    onPhotoPositioned: (String?, String?, PhotoTransform) -> Unit =
        { name, uri, _ -> onPhotoSelected(name, uri) },
    onDiscardPhoto: (String?) -> Unit = {},
    onOpenBackup: () -> Unit = {},
) {
    // Keyed on both inputs, so CharacterProfile.build runs again only when one of them compares
    // unequal to its previous value, not on every recomposition.
    val profile = remember(state.allAchievements, state.skillsReadModel) {
        CharacterProfile.build(state.allAchievements, state.skillsReadModel)
    }
    // Starts as null and survives recomposition, but it is held with remember rather than a
    // saveable state.
    var memoryId by remember { mutableStateOf<Long?>(null) }
    // Keep the shown memory while it still exists; otherwise pick a new one.
    LaunchedEffect(state.allAchievements.map { it.id }) {
        // The effect is keyed on the list of ids, so it restarts when achievements are added,
        // removed or reordered, but not when only their other fields change. On the first run
        // memoryId is null, which matches no id, so a memory is always picked then.
        if (state.allAchievements.none { it.id == memoryId }) memoryId = selectMemory(state.allAchievements)
    }
    // Stays null until the effect above has run, so the memory card is missing on the first frame,
    // and also for a moment after the shown achievement is deleted.
    val memory = state.allAchievements.find { it.id == memoryId }
    // associateBy keeps the last entry when two appearances share a nodeId.
    val appearances = remember(state.nodeAppearances) { state.nodeAppearances.associateBy { it.nodeId } }
    // The first configured locale is used below to format achievement and favorite dates.
    val locale = LocalContext.current.resources.configuration.locales[0]
    val currentProfile = state.profile
    val photoUri = currentProfile?.profilePhotoUri
    // Falls back to PhotoTransform.Default when there is no profile or no stored transform, so the
    // photo is drawn with that framing.
    val photoTransform = currentProfile?.photoTransform ?: PhotoTransform.Default
    // The current uri and transform are handed in so positioning starts from what is saved. The
    // two callbacks are passed through unchanged.
    val photoFlow = rememberPositionedPhotoSelection(
        photoUri,
        photoTransform,
        1f,
        PhotoCropShape.Circle,
        onDiscardPhoto,
        onPhotoPositioned,
    )
    // With no profile the headline is empty and the avatar shows the person icon, because the
    // initials come out empty.
    val name = currentProfile?.name ?: ""
    val photoDescription = stringResource(R.string.profile_photo)

    // Stays visible for as long as photoFailed is true. Both the dismiss gesture and Close call
    // onDismissPhotoError, so the caller must clear the flag.
    if (photoFailed) {
        AlertDialog(
            onDismissRequest = onDismissPhotoError,
            confirmButton = { TextButton(onDismissPhotoError) { Text(stringResource(R.string.close)) } },
            text = { Text(stringResource(R.string.profile_photo_save_failed)) },
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(26.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping is disabled while either the caller's photoBusy or the flow's own
                    // busy flag is set, which blocks a second pick during a save.
                    Surface(
                        onClick = photoFlow.open,
                        enabled = !photoBusy && !photoFlow.busy,
                        modifier = Modifier
                            .size(80.dp)
                            .testTag("profile-photo")
                            .semantics { contentDescription = photoDescription },
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        if (photoUri != null) {
                            AchievementCover(photoUri, Modifier.fillMaxSize(), false, photoTransform)
                        } else {
                            Box(contentAlignment = Alignment.Center) {
                                // Splits only on single spaces and drops blank pieces. Example: "
                                // ada lovelace king" gives "ada" and "lovelace", which becomes
                                // "AL". Locale.ROOT keeps the uppercasing the same whatever the
                                // device language.
                                val initials = name.split(' ').filter(String::isNotBlank).take(2)
                                    .mapNotNull { word -> word.firstOrNull()?.toString()?.uppercase(Locale.ROOT) }
                                    .joinToString("")
                                // Initials are empty only when the name has no non-blank word.
                                if (initials.isEmpty()) Icon(Icons.Default.Person, null, Modifier.size(30.dp), MaterialTheme.colorScheme.primary)
                                else Text(initials, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
                            }
                        }
                    }
                    Spacer(Modifier.width(16.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(name, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
                        // A description that is blank after trimming is left out entirely.
                        currentProfile?.description?.trim()?.takeIf { it.isNotEmpty() }?.let { text ->
                            Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    IconButton(onClick = onSettings, modifier = Modifier.testTag("profile-settings")) {
                        Icon(Icons.Default.Settings, stringResource(R.string.settings_title))
                    }
                }
                // Example: with 5 achievements and a skillCount of 0 or null, the skill phrase is
                // dropped by takeIf or listOfNotNull, so only the achievement plural is shown.
                if (profile.achievementCount > 0) {
                    val metadata = listOfNotNull(
                        pluralStringResource(R.plurals.profile_achievement_count, profile.achievementCount, profile.achievementCount),
                        profile.skillCount?.takeIf { it > 0 }?.let { count ->
                            pluralStringResource(R.plurals.profile_skill_count, count, count)
                        },
                    ).joinToString(" · ")
                    Text(metadata, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Shown only when the profile knows an earliest year.
                    profile.earliestKnownYear?.let { year ->
                        Text(stringResource(R.string.profile_earliest_year, year), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
        // The empty-story prompt replaces the memory, branch and highlight sections, so those
        // sections appear only when there is at least one achievement.
        if (profile.achievementCount == 0) item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.profile_empty_story), style = MaterialTheme.typography.titleMedium)
                Button(onAdd, modifier = Modifier.testTag("profile-add")) { Text(stringResource(R.string.add_first_achievement)) }
                TextButton(onImport, modifier = Modifier.testTag("profile-import")) { Text(stringResource(R.string.profile_import_story)) }
            }
        } else {
            // Emits no item while memory is still unresolved.
            memory?.let { achievement ->
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.profile_remember), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                            // Offered only with more than one achievement. The current id is
                            // passed to selectMemory together with the list, and its result
                            // replaces memoryId, which changes the card at once.
                            if (state.allAchievements.size > 1) TextButton({ memoryId = selectMemory(state.allAchievements, memoryId) }, modifier = Modifier.testTag("profile-memory-next")) { Text(stringResource(R.string.profile_next_memory)) }
                        }
                        // Clicking the card opens the shown achievement through onOpen.
                        Card(
                            onClick = { onOpen(achievement) },
                            modifier = Modifier.fillMaxWidth().testTag("profile-memory"),
                            shape = RoundedCornerShape(20.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                        ) {
                            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                // The 4:3 cover appears only when coverUri is set, and it uses the
                                // achievement's own transform rather than the profile photo's.
                                achievement.coverUri?.let { photo ->
                                    AchievementCover(
                                        photo,
                                        Modifier
                                            .fillMaxWidth()
                                            .aspectRatio(4f / 3f)
                                            .testTag("profile-memory-photo"),
                                        false,
                                        achievement.achievement.photoTransform,
                                    )
                                }
                                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text(achievement.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Medium)
                                    achievement.achievement.date?.let { date -> Text(date.format(locale), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                                    // A description that is blank after trimming is omitted.
                                    // Otherwise it is capped at three lines with an ellipsis.
                                    achievement.description.trim().takeIf { it.isNotEmpty() }?.let { text -> Text(text, maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium) }
                                    // Shows the leaf category's name when the achievement has one.
                                    achievement.leafCategory?.name?.let { category -> Text(category, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                                }
                            }
                        }
                    }
                }
            }
            if (profile.branches.isNotEmpty()) {
                item { Text(stringResource(R.string.profile_directions), style = MaterialTheme.typography.titleLarge) }
                // Keyed by category id so rows keep their identity when the list changes.
                // LazyColumn rejects duplicate keys, so these ids must be unique.
                items(profile.branches, key = { it.category.id }) { branch ->
                    val appearance = appearances[AppearanceKeys.category(branch.category.id)]
                    // The appearance is looked up by the key AppearanceKeys.category builds from
                    // the id. colorArgb goes through toInt, so only its low 32 bits become the
                    // Color. With no appearance the row uses the primary colour and an empty icon
                    // key, which nodeMaterialIcon turns into the star.
                    BranchRow(branch, appearance?.colorArgb?.let { Color(it.toInt()) } ?: MaterialTheme.colorScheme.primary, appearance?.iconKey ?: "", { onBranch(branch.category.id) })
                }
            }
            if (profile.favorites.isNotEmpty()) {
                item { Text(stringResource(R.string.profile_highlights), style = MaterialTheme.typography.titleLarge) }
                // The "favorite-" prefix keeps these keys apart from the other item keys in the
                // same LazyColumn.
                items(profile.favorites, key = { "favorite-${it.id}" }) { favorite ->
                    Card(
                        onClick = { onOpen(favorite) },
                        modifier = Modifier.width(190.dp),
                        shape = RoundedCornerShape(18.dp),
                    ) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(favorite.title, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium)
                            favorite.achievement.date?.let { date -> Text(date.format(locale), style = MaterialTheme.typography.labelMedium) }
                        }
                    }
                }
            }
        }
        // The footer is emitted in both the empty and the filled layouts.
        item {
            TextButton(onTimeline, modifier = Modifier.fillMaxWidth().testTag("profile-timeline")) {
                Text(stringResource(R.string.nav_timeline))
            }
            TextButton(onOpenBackup, modifier = Modifier.fillMaxWidth().testTag("profile-backup")) {
                Text(stringResource(R.string.backup_title))
            }
        }
    }
}

/**
 * key is the appearance icon key, and an empty string falls through to the star icon.
 */
@Composable
private fun BranchRow(branch: CharacterBranch, accent: Color, key: String, onClick: () -> Unit) = Surface(
    onClick = onClick,
    modifier = Modifier.fillMaxWidth().testTag("profile-branch-${branch.category.id}"),
    shape = RoundedCornerShape(16.dp),
    color = MaterialTheme.colorScheme.surfaceVariant,
) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(nodeMaterialIcon(key), null, Modifier.size(25.dp), tint = accent)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(branch.category.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
            // Built by the same rule as the header: the skill phrase is added only for a positive
            // skillCount.
            val stats = listOfNotNull(
                pluralStringResource(R.plurals.profile_achievement_count, branch.achievementCount, branch.achievementCount),
                branch.skillCount?.takeIf { it > 0 }?.let { count -> pluralStringResource(R.plurals.profile_skill_count, count, count) },
            ).joinToString(" · ")
            Text(stats, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (branch.childNames.isNotEmpty()) {
                // Example: with 5 child names, the first 3 are joined and hidden is 2, so the text
                // is "A · B · C · " followed by the more-children string with 2. It is then
                // clipped to one line.
                val visible = branch.childNames.take(3)
                val hidden = branch.childNames.size - visible.size
                Text(
                    visible.joinToString(" · ") + if (hidden > 0) " · ${stringResource(R.string.profile_more_children, hidden)}" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The auto-mirrored arrow flips direction in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The Material icon named by an appearance's icon key (e.g. "directions_run"), looked up among the
 * extended icon set; an empty or unknown key gives the star used for unstyled branches.
 */
private fun nodeMaterialIcon(key: String): ImageVector {
    // Each underscore-separated part gets its first character uppercased and the parts are joined,
    // so "directions_run" becomes "DirectionsRun". An empty key yields an empty name.
    val name = key.split('_').joinToString("") { part -> part.replaceFirstChar { it.uppercaseChar() } }
    return runCatching {
        // Loads the class androidx.compose.material.icons.filled.<Name>Kt and calls its static
        // get<Name> with Icons.Filled as the receiver argument. runCatching turns any missing
        // class, missing method or failed cast into the star. This lookup repeats on every call,
        // which means every time a BranchRow composes.
        Class.forName("androidx.compose.material.icons.filled.${name}Kt")
            .getMethod("get$name", Icons.Filled::class.java).invoke(null, Icons.Filled) as ImageVector
    }.getOrDefault(Icons.Filled.Star)
}
