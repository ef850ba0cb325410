/*
 * Writes the app's profile, categories, skills, achievements, skill links and node appearances
 * into a zip archive and reads such an archive back. Export reads one snapshot inside a Room
 * transaction and copies each photo into its own entry. It then writes a JSON manifest last,
 * building the archive in a cache temp file and copying it to the destination only after a
 * free-space check. Restore copies the source into a temp file and checks the entry names and
 * count. It then reads the size-capped manifest, extracts photos into a fresh directory and parses
 * by version into a Restored value. That value goes to EvdBackupRestorePreviousPhotos inside a
 * transaction, and what it returns goes to EvdBackupRestorePhotoCleanup. checkBackupSpace and
 * copyBackupStream guard entry sizes and free space on every copy.
 */
package net.brareren.everdone.data

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.system.Os
import androidx.room.withTransaction
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import net.brareren.everdone.domain.AchievementDate
import org.json.JSONArray
import org.json.JSONObject

private const val MANIFEST = "manifest.json"
private const val FORMAT = "everdone"
/**
 * Export always writes this version; restore accepts 1 through this value and gates fields by it:
 * version 1 uses text category and skill fields, versions up to 2 store only a year, 4 adds the
 * profile photo, 5 adds achievement focal points, and 6 adds zoom and the profile focal point.
 */
private const val VERSION = 6

/**
 * Headroom of 32 MiB that every space check leaves free on the target volume.
 */
private const val STORAGE_RESERVE_BYTES = 32L * 1024 * 1024

/**
 * Usable space is the available space minus the reserve, floored at zero. For example, 40 MiB
 * available leaves 8 MiB usable, so requiring 10 MiB throws. With less than 32 MiB available, any
 * positive requirement fails and only zero passes.
 */
internal fun checkBackupSpace(required: Long, available: Long) {
    if (required > (available - STORAGE_RESERVE_BYTES).coerceAtLeast(0L)) {
        throw IllegalStateException("Not enough free space for backup")
    }
}

/**
 * Copies an entry, failing if it exceeds [limit] bytes or if free space
 * reported by [freeBytes] runs low; the space is rechecked every 1 MiB.
 */
internal fun copyBackupStream(
    input: InputStream,
    output: OutputStream,
    limit: Long = Long.MAX_VALUE,
    freeBytes: (() -> Long)? = null,
): Long {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var copied = 0L
    var nextSpaceCheck = 0L
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        val bytes = read.toLong()
        // Comparing against limit minus copied cannot overflow even when limit is Long.MAX_VALUE.
        // With limit 100, copied 90 and a read of 20, 20 > 10 throws before anything is written.
        if (bytes > limit - copied) throw IllegalArgumentException("Invalid backup entry size")
        // Because nextSpaceCheck starts at 0, the first check runs before the first write, and
        // later checks run each time another MiB has passed. Each check asks for 1 MiB beyond the
        // reserve, so about 33 MiB must be free.
        if (freeBytes != null && copied >= nextSpaceCheck) {
            checkBackupSpace(1L shl 20, freeBytes())
            nextSpaceCheck = copied + (1L shl 20)
        }
        output.write(buffer, 0, read)
        copied += bytes
    }
    // Total bytes written, which callers can compare against an expected size.
    return copied
}

class EvdBackup(
    internal val context: Context,
    private val database: EverdoneDatabase,
) {
    internal val dao = database.dao()

    /**
     * Returns the number of bytes copied to the destination, which is the value of the final
     * copyBackupStream call.
     */
    suspend fun export(destination: Uri): Long = withContext(Dispatchers.IO) {
        // Reading all tables in one transaction keeps ids in links, categories and appearances
        // consistent with the achievements read.
        val snapshot = database.withTransaction { EvdBackupExportSnapshot(this@EvdBackup)() }
        // With no stored profile there is nothing to export, and requireNotNull throws
        // IllegalArgumentException.
        val profile = requireNotNull(snapshot.profile)
        val achievements = snapshot.achievements
        // Matches restore's cap of 10000 achievements and 10002 entries (one photo per
        // achievement, the profile photo and the manifest).
        require(achievements.size <= 10000)
        // Maps each achievement id to its skill ids so the loop below can look them up without
        // scanning all links.
        val skillLinks = snapshot.links.groupBy({ it.achievementId }, { it.skillId })
        // The archive is built in the cache first, so the destination is touched only once the
        // whole archive exists and its size is known.
        val archive = File.createTempFile("export-", ".evd", context.cacheDir)
        try {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(archive))).use { zip ->
                var profilePhoto: String? = null
                // The profile photo always uses the fixed entry name that restore insists on, and
                // the manifest records that name.
                profile.profilePhotoUri?.let { uri ->
                    val entry = "profile/photo"
                    profilePhoto = entry
                    zip.putNextEntry(ZipEntry(entry))
                    requireNotNull(context.contentResolver.openInputStream(Uri.parse(uri))).use {
                        copyBackupStream(it, zip) { StatFs(context.cacheDir.path).availableBytes }
                    }
                    zip.closeEntry()
                }
                val achievementJson = JSONArray()
                achievements.forEachIndexed { index, item ->
                    var entry: String? = null
                    item.coverUri?.let { uri ->
                        val path = "photos/$index"
                        entry = path
                        zip.putNextEntry(ZipEntry(path))
                        requireNotNull(context.contentResolver.openInputStream(Uri.parse(uri))).use {
                            copyBackupStream(it, zip) { StatFs(context.cacheDir.path).availableBytes }
                        }
                        zip.closeEntry()
                    }
                    achievementJson.put(
                        JSONObject().apply {
                            put("id", item.id)
                            put("title", item.title)
                            put("description", item.description)
                            // Null fields are written as JSONObject.NULL so the keys stay present;
                            // restore requires all three date keys to exist from version 3 on.
                            put("dateYear", item.dateYear ?: JSONObject.NULL)
                            put("dateMonth", item.dateMonth ?: JSONObject.NULL)
                            put("dateDay", item.dateDay ?: JSONObject.NULL)
                            put("categoryId", item.categoryId ?: JSONObject.NULL)
                            put("skills", JSONArray().apply {
                                skillLinks[item.id].orEmpty().forEach { put(it) }
                            })
                            put("photo", entry ?: JSONObject.NULL)
                            put("importance", item.importance)
                            put("favorite", item.favorite)
                            put("createdAt", item.createdAt)
                            put("updatedAt", item.updatedAt)
                            put("focalX", item.focalX)
                            put("focalY", item.focalY)
                            put("zoom", item.photoZoom)
                        },
                    )
                }
                // The manifest is written after all photos, so every photo name it records already
                // has an entry.
                val manifest = JSONObject().apply {
                    put("format", FORMAT)
                    put("version", VERSION)
                    put("profile", JSONObject().apply {
                        put("name", profile.name)
                        put("description", profile.description)
                        put("birthYear", profile.birthYear ?: JSONObject.NULL)
                        put("onboardingCompleted", profile.onboardingCompleted)
                        put("photo", profilePhoto ?: JSONObject.NULL)
                        put("focalX", profile.photoFocalX)
                        put("focalY", profile.photoFocalY)
                        put("zoom", profile.photoZoom)
                    })
                    put("categories", JSONArray().apply {
                        snapshot.categories.forEach {
                            put(JSONObject().apply {
                                put("id", it.id)
                                put("name", it.name)
                                put("parentId", it.parentId ?: JSONObject.NULL)
                            })
                        }
                    })
                    put("skills", JSONArray().apply {
                        snapshot.skills.forEach {
                            put(JSONObject().apply {
                                put("id", it.id)
                                put("name", it.name)
                            })
                        }
                    })
                    put("achievements", achievementJson)
                    put("appearances", JSONArray().apply {
                        snapshot.appearances.forEach {
                            put(
                                JSONObject().apply {
                                    put("nodeId", it.nodeId)
                                    put("iconKey", it.iconKey)
                                    put("colorArgb", it.colorArgb)
                                },
                            )
                        }
                    })
                }.toString().toByteArray(Charsets.UTF_8)
                // Same 16 MiB cap that restore applies when reading the manifest.
                require(manifest.size <= 16777216)
                zip.putNextEntry(ZipEntry(MANIFEST))
                zip.write(manifest)
                zip.closeEntry()
            }
            // Mode "wt" truncates any existing content at the destination before writing.
            val descriptor = requireNotNull(context.contentResolver.openFileDescriptor(destination, "wt"))
            ParcelFileDescriptor.AutoCloseOutputStream(descriptor).use { output ->
                // Free space on the destination volume; treated as unlimited when it cannot be determined.
                fun free() = runCatching {
                    val stat = Os.fstatvfs(descriptor.fileDescriptor)
                    // A filesystem reporting zero blocks gives no usable figure, so the copy
                    // proceeds unchecked instead of failing.
                    if (stat.f_blocks > 0) stat.f_bavail * stat.f_frsize else Long.MAX_VALUE
                }.getOrDefault(Long.MAX_VALUE)
                // The whole archive is checked up front, and copyBackupStream rechecks every MiB
                // while writing.
                checkBackupSpace(archive.length(), free())
                FileInputStream(archive).use { copyBackupStream(it, output) { free() } }
            }
        } finally {
            // The temp archive is removed whether the export succeeded or threw.
            archive.delete()
        }
    }

    suspend fun restore(source: Uri): Unit =
        withContext(Dispatchers.IO) {
            // ZipFile needs a real file for random access, so the source stream is first copied to
            // the cache.
            val archive = File.createTempFile("restore-", ".evd", context.cacheDir)
            // A new random directory keeps extracted photos apart from the photos the current data
            // still references.
            val photoDirectory = File(context.filesDir, "restored-photos/${UUID.randomUUID()}")
            // Set only after the database transaction returns; until then, any failure deletes the
            // extracted photos.
            var committed = false
            try {
                requireNotNull(context.contentResolver.openInputStream(source)).use { input ->
                    FileOutputStream(archive).use { output ->
                        copyBackupStream(input, output) { StatFs(context.cacheDir.path).availableBytes }
                    }
                }
                ZipFile(archive).use { zip ->
                    val scannedEntries = zip.entries().asSequence().take(10003).toList()
                    require(scannedEntries.size <= 10002)
                    // Duplicate names are rejected because getEntry would return only one of them.
                    require(scannedEntries.map { it.name }.toSet().size == scannedEntries.size)
                    scannedEntries.forEach {
                        // Only the manifest, the fixed profile photo and numbered photo entries
                        // are allowed, and directories are refused.
                        require(!it.isDirectory && (it.name == MANIFEST || it.name == "profile/photo" || it.name.matches(Regex("photos/[0-9]+"))))
                    }
                    val manifest = requireNotNull(zip.getEntry(MANIFEST))
                    val bytes = ByteArrayOutputStream().also { stream ->
                        zip.getInputStream(manifest).use { copyBackupStream(it, stream, 16777216L) }
                    }
                    val json = JSONObject(bytes.toString("UTF-8"))
                    require(json.getString("format") == FORMAT)
                    val version = json.getInt("version")
                    require(version in 1..VERSION) { "Unsupported backup version $version" }
                    // All photos are extracted and validated here, before the database is touched.
                    val parsed = parseManifest(json, version, zip, photoDirectory)
                    val oldPhotos =
                        database.withTransaction { EvdBackupRestorePreviousPhotos(this@EvdBackup, parsed)() }
                    // Once the transaction has returned, the new photo directory must survive even
                    // if the cleanup below throws.
                    committed = true
                    // NonCancellable lets the cleanup finish even if the caller is cancelled after
                    // the commit.
                    withContext(NonCancellable) { EvdBackupRestorePhotoCleanup(oldPhotos, this@EvdBackup)() }
                }
            } finally {
                archive.delete()
                // On any failure before the commit, the extracted photos are removed, and the
                // existing data and photos are left as they were.
                if (!committed) photoDirectory.deleteRecursively()
            }
        }

    private fun parseManifest(manifest: JSONObject, version: Int, zip: ZipFile, photoDirectory: File): Restored {
        val profileJson = manifest.getJSONObject("profile")
        val profilePhoto =
            if (version >= 4 && !profileJson.isNull("photo")) {
                require(profileJson.getString("photo") == "profile/photo")
                extractPhoto("profile/photo", "profile", zip, photoDirectory)
            } else {
                null
            }
        val restoredProfile = profileJson.let {
            ProfileEntity(
                name = it.getString("name"),
                description = it.getString("description"),
                birthYear = if (it.isNull("birthYear")) null else it.getInt("birthYear"),
                onboardingCompleted = it.getBoolean("onboardingCompleted"),
                profilePhotoUri = profilePhoto,
                photoFocalX = if (version >= 6) it.getDouble("focalX").toFloat() else 0.5f,
                photoFocalY = if (version >= 6) it.getDouble("focalY").toFloat() else 0.5f,
                photoZoom = if (version >= 6) it.getDouble("zoom").toFloat() else 1f,
            )
        }
        val achievementJson = manifest.getJSONArray("achievements")
        // Same 10000 cap that export enforces.
        require(achievementJson.length() <= 10000)
        val parsedAchievements = (0 until achievementJson.length()).map { index ->
            val item = achievementJson.getJSONObject(index)
            val photoPath = if (item.isNull("photo")) null else item.getString("photo")
            // Each cover photo is extracted under its array position, so target file names stay
            // unique within the directory.
            Pending(item, index, photoPath?.let { extractPhoto(it, index.toString(), zip, photoDirectory) })
        }
        // Version 1 stores categories and skills as text on each achievement; later versions store
        // id tables and references.
        return if (version == 1) {
            parseLegacy(parsedAchievements, restoredProfile, manifest, version)
        } else {
            parseNormalized(parsedAchievements, restoredProfile, manifest, version)
        }
    }

    private fun extractPhoto(photo: String, targetName: String, zip: ZipFile, photoDirectory: File): String {
        // The profile photo name is fixed; any other name must be a numbered entry.
        if (photo != "profile/photo") {
            require(photo.matches(Regex("photos/[0-9]+")))
        }
        val entry = requireNotNull(zip.getEntry(photo))
        // ZipEntry reports -1 when the size is unknown, and such entries are rejected.
        require(entry.size >= 0)
        // Free space is checked for the declared size before writing, then rechecked every MiB
        // during the copy.
        checkBackupSpace(entry.size, StatFs(context.filesDir.path).availableBytes)
        require(photoDirectory.exists() || photoDirectory.mkdirs())
        val file = File(photoDirectory, "$targetName.img")
        zip.getInputStream(entry).use { input ->
            FileOutputStream(file).use { output ->
                val copiedBytes = copyBackupStream(input, output, entry.size) {
                    StatFs(context.filesDir.path).availableBytes
                }
                // Using the declared size as the copy limit rejects longer data, and this equality
                // rejects shorter data.
                require(copiedBytes == entry.size)
            }
        }
        // The stored value is a file URI for whatever file normalizeImported returns.
        return Uri.fromFile(PhotoStorage(context).normalizeImported(file)).toString()
    }

    private fun parseLegacy(
        pending: List<Pending>,
        profile: ProfileEntity,
        manifest: JSONObject,
        version: Int,
    ): Restored {
        // The normalizer starts empty, so categories and skills are created only from names found
        // in the backup.
        val normalizer = TaxonomyNormalizer(emptyList(), emptyList())
        val achievements = mutableListOf<AchievementEntity>()
        val links = mutableListOf<AchievementSkillCrossRef>()
        pending.forEach { parsedItem ->
            val item = parsedItem.item
            val id = item.getLong("id")
            val category = normalizer.resolveCategoryPath(item.getString("category"))
            val skills = normalizer.resolveSkills(TaxonomyNames.parseSkills(item.getString("skills")))
            // A category string that resolves to nothing leaves the achievement without a
            // category.
            achievements += item.achievement(id, category?.id, parsedItem.coverUri, version)
            skills.forEach { links += AchievementSkillCrossRef(id, it.id) }
        }
        val normalizedCategories = normalizer.categories()
        val normalizedSkills = normalizer.skills()
        return Restored(
            profile = profile,
            categories = normalizedCategories,
            skills = normalizedSkills,
            achievements = achievements,
            links = links,
            appearances = manifest.appearances().map {
                // An appearance whose node id resolves against the new categories or skills is
                // re-keyed to the stable key; otherwise it is kept unchanged.
                AppearanceKeys.resolveLegacy(
                    it.nodeId,
                    normalizedCategories,
                    normalizedSkills,
                )?.let { resolution ->
                    it.copy(nodeId = resolution.stableKey)
                } ?: it
            },
        )
    }

    private fun parseNormalized(
        pending: List<Pending>,
        profile: ProfileEntity,
        manifest: JSONObject,
        version: Int,
    ): Restored {
        // Missing categories or skills arrays are treated as empty.
        val categories = manifest.optJSONArray("categories").orEmpty().map {
            val id = it.getLong("id")
            val name = it.getString("name")
            CategoryEntity(
                id = id,
                name = name,
                nameKey = TaxonomyNames.key(name),
                parentId = if (it.isNull("parentId")) null else it.getLong("parentId"),
            )
        }
        val skills = manifest.optJSONArray("skills").orEmpty().map {
            val id = it.getLong("id")
            val name = it.getString("name")
            SkillEntity(id = id, name = name, nameKey = TaxonomyNames.key(name))
        }
        val categoryIds = categories.map { it.id }.toHashSet()
        val skillIds = skills.map { it.id }.toHashSet()
        // Duplicate ids would make the lookups below ambiguous, so they are rejected.
        require(categoryIds.size == categories.size) { "Duplicated category ids" }
        require(skillIds.size == skills.size) { "Duplicated skill ids" }
        val categoriesById = categories.associateBy { it.id }
        // Every parent must refer to a category in the same backup.
        categories.forEach { category ->
            require(category.parentId == null || categoriesById.containsKey(category.parentId)) {
                "Unknown parent category"
            }
        }
        // For each category, the walk goes up the parent chain and fails on a repeat. For example,
        // with A's parent B and B's parent A, the walk from A adds A, then B, then fails to add A
        // again.
        categories.forEach { category ->
            val visiting = LinkedHashSet<Long>()
            var current: CategoryEntity? = category
            while (current != null) {
                require(visiting.add(current.id)) { "Category hierarchy contains a cycle" }
                current = current.parentId?.let(categoriesById::get)
            }
        }
        val achievements = mutableListOf<AchievementEntity>()
        val links = mutableListOf<AchievementSkillCrossRef>()
        pending.forEach { parsedItem ->
            val item = parsedItem.item
            val id = item.getLong("id")
            val categoryId = if (item.isNull("categoryId")) null else item.getLong("categoryId")
            // Achievements may reference only categories defined in this manifest.
            require(categoryId == null || categoryId in categoryIds) { "Unknown category" }
            val skillArray = item.getJSONArray("skills")
            val linkedSkills = (0 until skillArray.length()).map { skillArray.getLong(it) }
            require(linkedSkills.all { it in skillIds }) { "Unknown skill" }
            // The same skill listed twice on one achievement would produce duplicate cross-ref
            // rows.
            require(linkedSkills.toHashSet().size == linkedSkills.size) { "Duplicated skill links" }
            achievements += item.achievement(id, categoryId, parsedItem.coverUri, version)
            linkedSkills.forEach { links += AchievementSkillCrossRef(id, it) }
        }
        return Restored(profile, categories, skills, achievements, links, manifest.appearances())
    }

    private fun JSONObject.achievement(
        id: Long,
        categoryId: Long?,
        photo: String?,
        version: Int,
    ): AchievementEntity {
        val date =
            if (version <= 2) {
                require(!has("dateYear") && !has("dateMonth") && !has("dateDay"))
                AchievementDate.fromComponents(if (isNull("year")) null else getInt("year"), null, null)
            } else {
                require(!has("year"))
                require(has("dateYear") && has("dateMonth") && has("dateDay"))
                AchievementDate.fromComponents(
                    if (isNull("dateYear")) null else getInt("dateYear"),
                    if (isNull("dateMonth")) null else getInt("dateMonth"),
                    if (isNull("dateDay")) null else getInt("dateDay"),
                )
            }
        // Stored date fields come from the AchievementDate result rather than from the raw JSON; a
        // null result leaves all three fields null.
        return AchievementEntity(
            id = id,
            title = getString("title"),
            description = getString("description"),
            dateYear = date?.year,
            dateMonth = date?.monthOrNull,
            dateDay = date?.dayOrNull,
            categoryId = categoryId,
            coverUri = photo,
            importance = getInt("importance"),
            favorite = getBoolean("favorite"),
            createdAt = getLong("createdAt"),
            updatedAt = getLong("updatedAt"),
            focalX = if (version >= 5) getDouble("focalX").toFloat() else 0.5f,
            focalY = if (version >= 5) getDouble("focalY").toFloat() else 0.5f,
            photoZoom = if (version >= 6) getDouble("zoom").toFloat() else 1f,
        )
    }

    private fun JSONObject.appearances(): List<NodeAppearanceEntity> =
        optJSONArray("appearances").orEmpty().map {
            // Each node id may appear at most once, otherwise the manifest is rejected.
            NodeAppearanceEntity(it.getString("nodeId"), it.getString("iconKey"), it.getLong("colorArgb"))
        }.also { require(it.map(NodeAppearanceEntity::nodeId).toHashSet().size == it.size) }

    // Orders categories so that every parent comes before its children.
    internal fun orderedCategories(categories: List<CategoryEntity>): List<CategoryEntity> {
        if (categories.isEmpty()) return emptyList()
        val categoriesById = categories.associateBy { it.id }
        val ordered = mutableListOf<CategoryEntity>()
        val visited = LinkedHashSet<Long>()
        fun visit(category: CategoryEntity) {
            // Marking a category visited before visiting its parent ensures each category is
            // emitted once and a cycle stops rather than recursing forever. A parent missing from
            // the list is skipped. For example, [child with parent 2, category 2] yields [category
            // 2, child].
            if (!visited.add(category.id)) return
            category.parentId?.let { categoriesById[it] }?.let { visit(it) }
            ordered += category
        }
        categories.forEach { visit(it) }
        return ordered
    }

    private fun JSONArray?.orEmpty(): List<JSONObject> =
        if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    /**
     * Holds an achievement's JSON, its array position and the URI of its extracted cover, if it
     * has one.
     */
    private data class Pending(val item: JSONObject, val index: Int, val coverUri: String?)

    /**
     * Fully validated restore data; none of it has been written to the database yet.
     */
    internal data class Restored(
        val profile: ProfileEntity,
        val categories: List<CategoryEntity>,
        val skills: List<SkillEntity>,
        val achievements: List<AchievementEntity>,
        val links: List<AchievementSkillCrossRef>,
        val appearances: List<NodeAppearanceEntity>,
    )

    /**
     * Data read in one transaction for export; the profile is nullable because none may be stored
     * yet.
     */
    internal data class Snapshot(
        val profile: ProfileEntity?,
        val achievements: List<AchievementEntity>,
        val appearances: List<NodeAppearanceEntity>,
        val categories: List<CategoryEntity>,
        val skills: List<SkillEntity>,
        val links: List<AchievementSkillCrossRef>,
    )
}
