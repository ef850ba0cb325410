/*
 * Supplies the app's screens with one EverdoneUiState, built from the repository's profile,
 * achievements, node-appearance and skills flows plus the search text and favorites toggle. It
 * also runs profile, photo, achievement, import, backup and taxonomy writes, and AI connection,
 * model-list and suggestion requests, all in viewModelScope. Most write paths follow one order:
 * ignore the call while their own status flow is busy, set busy, launch, then either call onDone
 * and reset, or set failed. The clear methods reset a status only when it is not busy, so a
 * running job's busy flag is never wiped. AI settings come from AiSettingsStore; each request
 * builds a new provider from a settings snapshot.
 */
package net.brareren.everdone

import android.app.Application
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import net.brareren.everdone.ai.AiErrorKind
import net.brareren.everdone.ai.AiFailure
import net.brareren.everdone.ai.AiModel
import net.brareren.everdone.ai.AiProvider
import net.brareren.everdone.ai.AiRequestPurpose
import net.brareren.everdone.ai.AiSettings
import net.brareren.everdone.ai.AiSettingsStore
import net.brareren.everdone.ai.AiTimeouts
import net.brareren.everdone.ai.BULK_STORY_MAX_CHARS
import net.brareren.everdone.ai.BulkImportDraft
import net.brareren.everdone.ai.OpenAiCompatibleProvider
import net.brareren.everdone.ai.SuggestionResult
import net.brareren.everdone.ai.UrlConnectionTransport
import net.brareren.everdone.ai.validBaseUrl
import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.EvdBackup
import net.brareren.everdone.data.EverdoneDatabase
import net.brareren.everdone.data.NodeAppearanceEntity
import net.brareren.everdone.data.PhotoStorage
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.data.TaxonomyNames
import net.brareren.everdone.domain.AchievementDate
import net.brareren.everdone.domain.AchievementInput
import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.domain.EverdoneRepository
import net.brareren.everdone.domain.ImportDraft
import net.brareren.everdone.domain.PhotoTransform
import net.brareren.everdone.domain.SkillsReadModel

/**
 * Built on the Application so the database, photo storage, backup and AI settings store are all
 * created from the application context rather than an activity.
 */
class EverdoneViewModel(app: Application) : AndroidViewModel(app) {
    internal val repository = EverdoneRepository(EverdoneDatabase.get(app), PhotoStorage(app))
    private val aiStore = AiSettingsStore(app)
    val aiSettings = aiStore.settings
    /**
     * Mirrors aiStore.hasKey, which is read as a plain property rather than observed, so every
     * method that changes the key must refresh this value by hand.
     */
    private val _aiHasKey = MutableStateFlow(aiStore.hasKey)
    val aiHasKey = _aiHasKey.asStateFlow()
    /**
     * After a successful test, success is true and modelsSupported carries the result. After a
     * failed one, only error is set. While a test is running, busy is true and the other fields
     * hold their defaults.
     */
    data class AiConnectionUi(
        val busy: Boolean = false, val success: Boolean = false,
        val modelsSupported: Boolean? = null, val error: AiErrorKind? = null,
    )
    private val _aiConnection = MutableStateFlow(AiConnectionUi())
    val aiConnection = _aiConnection.asStateFlow()
    private val _aiModels = MutableStateFlow<List<AiModel>>(emptyList())
    val aiModels = _aiModels.asStateFlow()
    private val _aiModelsBusy = MutableStateFlow(false)
    val aiModelsBusy = _aiModelsBusy.asStateFlow()
    private val _aiModelsError = MutableStateFlow<AiErrorKind?>(null)
    val aiModelsError = _aiModelsError.asStateFlow()
    /**
     * The connection result and the model list were obtained under the old settings, so both are
     * reset along with the stored settings.
     */
    fun updateAiSettings(next: AiSettings) { aiStore.update(next); _aiHasKey.value = aiStore.hasKey; _aiConnection.value = AiConnectionUi(); _aiModels.value = emptyList() }
    /**
     * Any exception from the store returns false before hasKey or the connection state are
     * touched, so the UI keeps showing the previous key state.
     */
    fun saveAiKey(value: String): Boolean = try { aiStore.saveKey(value); _aiHasKey.value = aiStore.hasKey; _aiConnection.value = AiConnectionUi(); true } catch (_: Exception) { false }
    fun deleteAiKey() { aiStore.deleteKey(); _aiHasKey.value = false; _aiConnection.value = AiConnectionUi() }
    fun aiPrivacyNeeded() = !aiStore.privacyConfirmed()
    fun confirmAiPrivacy() = aiStore.confirmPrivacy()
    fun aiBulkPrivacyNeeded() = !aiStore.bulkPrivacyConfirmed()
    fun confirmAiBulkPrivacy() = aiStore.confirmBulkPrivacy()
    /**
     * Reads the key and settings fresh on every call. A missing key throws AiFailure
     * Authentication, and a base URL rejected by validBaseUrl throws ProviderError. The callers'
     * catch blocks turn these into Result failures. Transport timeouts depend on the request
     * purpose.
     */
    internal fun provider(purpose: AiRequestPurpose): AiProvider {
        val settings = aiSettings.value
        val key = aiStore.secrets.readKey() ?: throw AiFailure(AiErrorKind.Authentication)
        if (!validBaseUrl(settings.baseUrl)) throw AiFailure(AiErrorKind.ProviderError)
        return OpenAiCompatibleProvider(settings.baseUrl, key, UrlConnectionTransport(AiTimeouts.forPurpose(purpose)))
    }
    fun loadAiModels() {
        // Returning early while a load is running stops repeated taps from starting parallel
        // requests, and without a key there is nothing to authenticate with.
        if (_aiModelsBusy.value || !aiStore.hasKey) return
        _aiModelsBusy.value = true; _aiModelsError.value = null
        viewModelScope.launch {
            val result = try {
                // Exceptions raised inside the block are caught by runCatching. The outer catches
                // map a timeout to AiErrorKind.Timeout and anything else to ProviderError, and
                // rethrow cancellation so a cleared view model stops cleanly.
                withTimeout(AiTimeouts.forPurpose(AiRequestPurpose.CONNECTION).overallMillis) {
                    runCatching { loadAiModelsOnIo().getOrThrow() }
                }
            } catch (_: TimeoutCancellationException) { Result.failure(AiFailure(AiErrorKind.Timeout)) }
            catch (exception: CancellationException) { throw exception }
            catch (_: Exception) { Result.failure(AiFailure(AiErrorKind.ProviderError)) }
            // A failed result leaves the model list empty. The error flow holds a kind only when
            // the failure is an AiFailure; for any other exception it holds null.
            _aiModels.value = result.getOrNull().orEmpty(); _aiModelsError.value = (result.exceptionOrNull() as? AiFailure)?.kind
            // Busy is cleared only after the models and error are published, so observers never
            // see an idle state next to stale results.
            _aiModelsBusy.value = false
        }
    }
    fun testAiConnection() {
        if (_aiConnection.value.busy || !aiStore.hasKey) return
        // A fresh busy value also clears the previous success, modelsSupported and error, so old
        // results never show during a new test.
        _aiConnection.value = AiConnectionUi(busy = true)
        viewModelScope.launch {
            val result = try {
                withTimeout(AiTimeouts.forPurpose(AiRequestPurpose.CONNECTION).overallMillis) {
                    runCatching { TestConnectionBlock(this@EverdoneViewModel)().getOrThrow() }
                }
            } catch (_: TimeoutCancellationException) { Result.failure(AiFailure(AiErrorKind.Timeout)) }
            catch (exception: CancellationException) { throw exception }
            catch (_: Exception) { Result.failure(AiFailure(AiErrorKind.ProviderError)) }
            // A failure that is not an AiFailure still shows as ProviderError, so the UI always
            // has an error kind to display.
            _aiConnection.value = result.fold(
                onSuccess = { AiConnectionUi(success = true, modelsSupported = it.modelsSupported) },
                onFailure = { AiConnectionUi(error = (it as? AiFailure)?.kind ?: AiErrorKind.ProviderError) },
            )
        }
    }
    suspend fun suggestAchievement(title: String, story: String, currentDate: AchievementDate?, categoryPath: String, selectedSkillNames: List<String>, referenceLocalDate: String, outputLocale: String): Result<SuggestionResult> {
        val settings = aiSettings.value
        // Fails with ProviderError without any network call when settings are incomplete, no key
        // is saved, or the per-item privacy notice is unconfirmed.
        if (!settings.configured(aiStore.hasKey) || aiPrivacyNeeded()) return Result.failure(AiFailure(AiErrorKind.ProviderError))
        return try {
            // Leaves headroom beyond the transport's own overall timeout.
            val deadline = AiTimeouts.forPurpose(AiRequestPurpose.SINGLE_SUGGESTION).overallMillis + 75_000
            withTimeout(deadline) { withContext(Dispatchers.IO) {
            // The settings snapshot taken above supplies the model.
            SuggestAchievementBlock(this@EverdoneViewModel, title, story, currentDate, referenceLocalDate, outputLocale, settings, categoryPath, selectedSkillNames)()
            } }
        } catch (_: TimeoutCancellationException) { Result.failure(AiFailure(AiErrorKind.Timeout)) }
        catch (exception: CancellationException) { throw exception }
        catch (_: Exception) { Result.failure(AiFailure(AiErrorKind.ProviderError)) }
    }
    suspend fun analyzeAiStory(text: String, referenceLocalDate: String, outputLocale: String): Result<SuggestionResult> {
        val settings = aiSettings.value
        // Bulk analysis depends on its own privacy confirmation, separate from the one for single
        // suggestions.
        if (!settings.configured(aiStore.hasKey) || aiBulkPrivacyNeeded()) return Result.failure(AiFailure(AiErrorKind.ProviderError))
        // Blank text, or text longer than BULK_STORY_MAX_CHARS, is rejected with InvalidSuggestion
        // before any provider is built.
        if (text.isBlank() || text.length > BULK_STORY_MAX_CHARS) return Result.failure(AiFailure(AiErrorKind.InvalidSuggestion))
        return try {
            // Leaves headroom beyond the transport's own overall timeout.
            val deadline = AiTimeouts.forPurpose(AiRequestPurpose.BULK_IMPORT).overallMillis + 75_000
            withTimeout(deadline) { withContext(Dispatchers.IO) {
                // Calls the overload that takes the settings snapshot, so a settings change during
                // the request does not affect it.
                analyzeAiStory(settings, text, referenceLocalDate, outputLocale)
            } }
        } catch (_: TimeoutCancellationException) { Result.failure(AiFailure(AiErrorKind.Timeout)) }
        catch (exception: CancellationException) { throw exception }
        catch (_: Exception) { Result.failure(AiFailure(AiErrorKind.ProviderError)) }
    }

    /**
     * Groups the four repository flows so the final state combine needs only three inputs.
     */
    internal data class ContentState(
        val profile: ProfileEntity?,
        val items: List<AchievementWithDetails>,
        val appearances: List<NodeAppearanceEntity>,
        val skills: SkillsReadModel,
    )
    /**
     * combine emits nothing until each of the four repository flows has emitted once, then
     * re-emits whenever any of them changes.
     */
    private val content = combine(repository.profile, repository.achievements, repository.nodeAppearances, repository.skillsReadModel, ::ContentState)
    data class EditorStatus(val busy: Boolean = false, val failed: Boolean = false)
    private val _profileEditorStatus = MutableStateFlow(EditorStatus())
    val profileEditorStatus = _profileEditorStatus.asStateFlow()
    private val _profilePhotoStatus = MutableStateFlow(EditorStatus())
    val profilePhotoStatus = _profilePhotoStatus.asStateFlow()
    /**
     * Internal, so code in the same module can set editor status directly.
     */
    internal val _editorStatus = MutableStateFlow(EditorStatus())
    val editorStatus = _editorStatus.asStateFlow()

    init {
        // Opens the database off the main thread before the first query, then moves photos that
        // older versions referenced in place into the app's own storage.
        viewModelScope.launch {
            // Opening the writable database here runs the open on an IO thread before the first
            // query, not on the main thread.
            withContext(Dispatchers.IO) { EverdoneDatabase.get(app).openHelper.writableDatabase }
            // A failed photo migration is ignored, so startup never fails because of it.
            runCatching { migratePhotos(app) }
        }
    }

    fun updateProfileDetails(name: String, description: String, onDone: () -> Unit) {
        if (name.isBlank() || _profileEditorStatus.value.busy) return
        _profileEditorStatus.value = EditorStatus(busy = true)
        viewModelScope.launch {
            try {
                // Exactly one updated row counts as success. Any other count fails the check and
                // sets failed, so onDone does not run.
                check(repository.updateProfileDetails(name.trim(), description.trim()) == 1)
                // onDone runs before the reset. If it throws, the status ends as failed.
                onDone()
                _profileEditorStatus.value = EditorStatus()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                _profileEditorStatus.value = EditorStatus(failed = true)
            }
        }
    }

    fun clearProfileEditorError() {
        if (!_profileEditorStatus.value.busy) _profileEditorStatus.value = EditorStatus()
    }

    fun updateProfilePhoto(original: String?, replacement: String?, transform: PhotoTransform = PhotoTransform.Default) {
        if (_profilePhotoStatus.value.busy) {
            // A second change that arrives while one is busy is dropped. Its new file is discarded
            // so it is not left orphaned. An unchanged photo is never discarded because it is
            // still in use.
            if (replacement != original) discardPhoto(replacement)
            return
        }
        _profilePhotoStatus.value = EditorStatus(busy = true)
        viewModelScope.launch {
            try {
                check(repository.replaceProfilePhoto(original, replacement, transform))
                _profilePhotoStatus.value = EditorStatus()
            } catch (exception: CancellationException) {
                // The replacement is also discarded on cancellation, before cancellation is
                // rethrown, so an interrupted swap does not leave its file behind.
                if (replacement != original) discardPhoto(replacement)
                throw exception
            } catch (_: Exception) {
                if (replacement != original) discardPhoto(replacement)
                _profilePhotoStatus.value = EditorStatus(failed = true)
            }
        }
    }

    fun clearProfilePhotoError() {
        if (!_profilePhotoStatus.value.busy) _profilePhotoStatus.value = EditorStatus()
    }

    fun submitAchievement(item: AchievementInput, isDelete: Boolean = false, onDone: () -> Unit) {
        if (_editorStatus.value.busy) return
        _editorStatus.value = EditorStatus(busy = true)
        viewModelScope.launch {
            try {
                // The delete succeeds only if a row with both this id and this contentVersion is
                // removed. If the item has changed since it was loaded, the version differs, no
                // row matches, the check fails and status becomes failed.
                if (isDelete) check(repository.deleteAchievementIfVersion(
                        item.achievement.id, item.achievement.contentVersion,
                    ) == 1)
                else {
                    val saved = repository.saveAchievementIfVersion(item)
                    // An existing item (non-zero id) must report exactly 1 from the versioned
                    // save. A new item (id 0) only needs a positive result.
                    if (item.achievement.id != 0L) check(saved == 1L)
                    else check(saved > 0)
                }
                onDone()
                _editorStatus.value = EditorStatus()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                _editorStatus.value = EditorStatus(failed = true)
            }
        }
    }
    fun clearEditorError() {
        if (!_editorStatus.value.busy) _editorStatus.value = EditorStatus()
    }

    /**
     * message holds a string resource id for the UI. restored records that a restore has
     * completed.
     */
    data class BackupStatus(
        val busy: Boolean = false,
        @androidx.annotation.StringRes val message: Int? = null,
        val restored: Boolean = false,
    )
    private val backup = EvdBackup(app, EverdoneDatabase.get(app))
    internal val _backupStatus = MutableStateFlow(BackupStatus())
    val backupStatus = _backupStatus.asStateFlow()
    fun clearBackupStatus() {
        if (!_backupStatus.value.busy) _backupStatus.value = BackupStatus()
    }
    fun exportBackup(uri: Uri) = runBackup(false) { backup.export(uri) }
    fun restoreBackup(uri: Uri) = runBackup(true) { backup.restore(uri) }
    private fun runBackup(restore: Boolean, operation: suspend () -> Unit) {
        if (_backupStatus.value.busy) return
        // The current restored flag is carried into the busy state and handed on, so running an
        // export after a restore does not erase that flag.
        val restored = _backupStatus.value.restored
        _backupStatus.value = BackupStatus(busy = true, restored = restored)
        viewModelScope.launch { runBackupOperation(operation, restore, restored) }
    }

    /**
     * WhileSubscribed(5_000) keeps the upstream collected for five seconds after the last
     * collector leaves, so a short gap such as a screen rotation does not restart the query.
     * Collectors see an empty list until the first value.
     */
    val taxonomyCategories = repository.categories.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val taxonomySkills = repository.skills.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * These calls suspend, so the caller waits for the repository result. The rename calls return
     * that result to the caller.
     */
    suspend fun renameTaxonomySkill(id: Long, name: String) = repository.renameSkill(id, name)
    suspend fun mergeTaxonomySkills(source: Long, target: Long) { repository.mergeSkills(source, target) }
    suspend fun deleteTaxonomySkill(id: Long) { repository.deleteSkill(id) }
    suspend fun renameTaxonomyCategory(id: Long, name: String) = repository.renameCategory(id, name)
    suspend fun deleteTaxonomyCategory(id: Long) { repository.deleteEmptyCategory(id) }

    /**
     * Runs on IO and swallows every error. deleteIfUnused is given the DAO so it can check whether
     * the photo is still referenced before deleting it.
     */
    fun discardPhoto(uri: String?) { viewModelScope.launch(Dispatchers.IO) { runCatching { PhotoStorage(getApplication()).deleteIfUnused(uri, EverdoneDatabase.get(getApplication()).dao()) } } }

    private val _importStatus = MutableStateFlow(EditorStatus())
    val importStatus = _importStatus.asStateFlow()
    fun clearImportError() { if (!_importStatus.value.busy) _importStatus.value = EditorStatus() }

    /**
     * Raw filter inputs for the state combine below; the public setters are the intended way to
     * change them.
     */
    internal val search = MutableStateFlow("")
    internal val favoritesOnly = MutableStateFlow(false)
    fun search(value: String) { search.value = value }
    fun favoritesOnly(value: Boolean) { favoritesOnly.value = value }
    /**
     * Only the achievement's id and contentVersion are used for a delete, so the category and
     * skills are left empty.
     */
    fun deleteAchievement(item: AchievementEntity, onDone: () -> Unit) = submitAchievement(
        AchievementInput(item, "", emptyList()), isDelete = true, onDone = onDone,
    )
    /**
     * These writes are fire-and-forget: they have no busy guard and no failure status, unlike the
     * editor methods.
     */
    fun saveProfile(name: String, description: String) = viewModelScope.launch { repository.saveProfile(ProfileEntity(name = name.trim(), description = description.trim())) }
    fun toggleFavorite(item: AchievementWithDetails) = viewModelScope.launch { repository.setFavorite(item.id, !item.favorite) }
    fun delete(item: AchievementWithDetails) = viewModelScope.launch { repository.delete(item) }
    fun saveNodeAppearance(item: NodeAppearanceEntity) = viewModelScope.launch { repository.saveNodeAppearance(item) }
    fun importDrafts(drafts: List<ImportDraft>, onDone: () -> Unit) {
        val selected = drafts.filter { it.selected }
        // Returns without any status change when an import is running, nothing is selected, or any
        // selected draft has a blank title or category.
        if (_importStatus.value.busy || selected.isEmpty() || selected.any { it.title.isBlank() || it.category.isBlank() }) return
        _importStatus.value = EditorStatus(busy = true)
        viewModelScope.launch {
            try {
                val inputs = selected.map {
                    // Titles are trimmed; the category is passed as it is; the skills text is
                    // split by TaxonomyNames.parseSkills.
                    AchievementInput(AchievementEntity(title = it.title.trim()), it.category, TaxonomyNames.parseSkills(it.skills))
                }
                repository.importAchievements(inputs)
                onDone()
                _importStatus.value = EditorStatus()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                _importStatus.value = EditorStatus(failed = true)
            }
        }
    }

    fun importAiDrafts(drafts: List<BulkImportDraft>, onDone: () -> Unit) {
        val selected = drafts.filter { it.selected }
        // AI drafts need only a non-blank title. Each selected draft builds its own input through
        // toInput.
        if (_importStatus.value.busy || selected.isEmpty()) return
        if (selected.any { it.title.isBlank() }) return
        _importStatus.value = EditorStatus(busy = true)
        viewModelScope.launch {
            try {
                val inputs = selected.map { it.toInput() }
                repository.importAchievements(inputs)
                onDone()
                _importStatus.value = EditorStatus()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                _importStatus.value = EditorStatus(failed = true)
            }
        }
    }
    /**
     * Stores the sample profile in place of the current one and adds one undated achievement per
     * title, then says so in a toast.
     */
    fun seedDebugData(name: String, description: String, titles: List<String>) = viewModelScope.launch {
        repository.saveProfile(ProfileEntity(name = name, description = description))
        // Seeded achievements have no category and no skills.
        repository.importAchievements(titles.map { AchievementInput(AchievementEntity(title = it), "", emptyList()) })
        // viewModelScope runs on the main dispatcher, so the toast is shown from the main thread
        // after both writes finish.
        Toast.makeText(getApplication(), R.string.debug_data_added, Toast.LENGTH_SHORT).show()
    }

    val state = combine(content, search, favoritesOnly) { content, query, favorites ->
            val needle = query.trim().removePrefix("#").lowercase(Locale.ROOT)
            val filtered = content.items
                .filter {
                    needle.isBlank() || it.title.lowercase(Locale.ROOT).contains(needle) || it.skills.any { skill -> skill.name.lowercase(Locale.ROOT).contains(needle) }
                }
                .filter { !favorites || it.favorite }
            // search keeps the untrimmed query so the text field shows exactly what was typed.
            // allAchievements stays unfiltered for views that need every item.
            EverdoneUiState(
                isReady = true,
                profile = content.profile,
                achievements = filtered,
                allAchievements = content.items,
                nodeAppearances = content.appearances,
                skillsReadModel = content.skills,
                search = query,
                favoritesOnly = favorites,
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), EverdoneUiState())
}
