/*
 * Keeps the question bank and its metadata in memory for the app process, backed by a local
 * database table and Parse-stored metadata. Question getters load from the database on first use
 * and then serve the same map, while metadata comes from a Parse query once and is reused.
 * Importing a bundled or remote export replaces the in-memory questions, writes them to the
 * database and records new metadata. syncUserMetadata ties this together for a signed-in user: it
 * imports the bundled export, saves its version and refreshes per-question metrics. reset drops
 * both caches so the next getter reloads.
 */
package com.cyriro.cache

import android.content.Context
import com.parse.ParseObject
import com.cyriro.clepbiology.R
import com.cyriro.data.DatabaseHolder
import com.cyriro.data.Question
import com.cyriro.exceptions.NoUserException
import com.cyriro.extensions.toQuestion
import com.cyriro.model.KnowledgeAreaCounts
import com.cyriro.model.QuestionCounts
import com.cyriro.model.QuestionSet
import com.cyriro.platform.AssetCopier
import com.cyriro.platform.Decryptor
import com.cyriro.platform.FlaggedQuestions
import com.cyriro.platform.ImageFolders
import com.cyriro.platform.storage.LocalStore
import com.cyriro.shared.Export
import com.cyriro.shared.MoshiProvider
import com.cyriro.update.UpdateManager
import com.cyriro.utils.firstOptional
import io.reactivex.Single
import lib.common.util.Optional
import okio.Okio
import timber.log.Timber

object QuestionCache : BaseRepository() {

    /**
     * Separate locks let a question load and a metadata query run without waiting for each other.
     */
    private val cacheLock = Object()
    private val metadataLock = Object()

    /**
     * Keyed by question serial; an empty map is read as not yet loaded.
     */
    private val cachedQuestions: MutableMap<String, Question> by lazy {
        mutableMapOf<String, Question>()
    }

    /**
     * Null until metadata has been fetched or imported.
     */
    private var cachedMetadata: QuestionsMetadata? = null

    /**
     * Clears memory only; database rows and stored metadata stay, so the next getter reloads them.
     */
    override fun reset() {
        super.reset()
        cachedQuestions.clear()
        cachedMetadata = null
    }

    /**
     * Removes database rows only; questions already held in memory stay until reset or a new
     * import.
     */
    fun clearLocalDatabase() {
        DatabaseHolder.database.questionDao.deleteAll()
    }

    /**
     * Unpins every locally pinned Parse object under this label; cachedMetadata keeps its value.
     */
    fun unpinMetadata() {
        ParseObject.unpinAll("QuestionsMetadata")
    }

    // region getters

    fun getQuestionsSingle(): Single<MutableMap<String, Question>> {
        // Deferred so the database is read on subscription, not when the Single is built. Callers
        // receive the live cached map, not a copy. If the database is empty the map stays empty,
        // and each later call queries it again.
        return Single.defer {
            synchronized(cacheLock) {
                if (cachedQuestions.isEmpty()) {
                    val perf = System.currentTimeMillis()
                    val questionsFromDB = DatabaseHolder.database.questionDao.getAll()
                    replaceCachedQuestions(questionsFromDB)
                    Timber.tag("PerfMatters")
                    Timber.d("Question from DB - ${System.currentTimeMillis() - perf}ms")
                    Single.just(cachedQuestions)
                } else {
                    Timber.d("Got ${cachedQuestions.size} questions from cache")
                    Single.just(cachedQuestions)
                }
            }
        }
    }

    val metadataSingle: Single<QuestionsMetadata>
        get() = Single.defer {
            synchronized(metadataLock) {
                cachedMetadata?.let {
                    Single.just(it)
                } ?: run {
                    // Queried only when nothing is cached; the result is kept for later calls.
                    val metadata = QuestionsMetadata.createQuery().first
                    cachedMetadata = metadata
                    Single.just(metadata)
                }
            }
        }

    val metadataResult: Single<Optional<QuestionsMetadata>>
        get() {
            Timber.d("Getting questions metadata")
            return Single.defer {
                cachedMetadata?.let {
                    Single.just(Optional(it))
                } ?: run {
                    // An empty query result is passed on as an empty Optional and leaves the cache
                    // unset.
                    Single.just(QuestionsMetadata.createQuery().firstOptional().apply {
                        if (hasValue) cachedMetadata = get()
                    })
                }
            }
        }

    val questionCounts: Single<QuestionCounts>
        get() = Single.defer {
            var countFreeQuestions = 0
            var countFreeClassicQuestions = 0
            var otherQuestions = 0
            // Blocks on the question load. Free questions go to the first total whatever their
            // classic flag; of the rest, classic ones go to the second and the others to the
            // third. Example: a free classic question adds to countFreeQuestions, a paid classic
            // one to countFreeClassicQuestions.
            for (question in getQuestionsSingle().blockingGet().values) {
                if (!question.isFree && !question.isClassic) {
                    otherQuestions++
                } else if (question.isClassic && !question.isFree) {
                    countFreeClassicQuestions++
                } else {
                    countFreeQuestions++
                }
            }
            Single.just(QuestionCounts(countFreeQuestions, countFreeClassicQuestions, otherQuestions))
        }

    fun getKnowledgeAreaCounts(knowledgeAreas: List<String>): Single<KnowledgeAreaCounts> {
        return Single.defer {
            var flaggedCount = 0
            var questionsCount = 0
            // Reads the map directly without loading it, so before questions are loaded both
            // counts are zero. Flags are counted only among questions in the given areas.
            for (question in cachedQuestions.values) {
                if (knowledgeAreas.contains(question.knowledgeArea)) {
                    questionsCount++
                    if (FlaggedQuestions.isFlagged(question.serial)) {
                        flaggedCount++
                    }
                }
            }
            Single.just(KnowledgeAreaCounts(flaggedCount, questionsCount))
        }
    }

    fun getQuestionsBySerials(serials: List<String>): Single<Collection<Question>> {
        return Single.defer {
            val questions = getQuestionsSingle().blockingGet()
            // The result follows the order of serials and repeats duplicates; every serial must be
            // in the cache, or the !! turns the Single into a NullPointerException error.
            Single.just(serials.map { questions[it]!! })
        }
    }

    fun getQuestionBySerial(questionSerial: String): Single<Question> {
        return Single.defer {
            Single.just(getQuestionsSingle().blockingGet()[questionSerial])
        }
    }

    // endregion getters

    // region import export

    fun syncUserMetadata(context: Context): Single<QuestionsMetadata> {
        return Single.defer {
            val user = SessionManager.restoreCurrentUser()
            val userAppMetadata = SessionManager.userAppMetadata
            // Both must be present; otherwise the Single fails with NoUserException and nothing is
            // imported.
            if (user != null && userAppMetadata != null) {
                // Blocks until the bundled export is imported, then stores its version as the
                // user's content version before refreshing metrics for the imported questions.
                val questionSet = loadExportResult(context).blockingGet()
                userAppMetadata.currentContentVersion = questionSet.metadata.version
                LocalStore.save("UserAppMetadata", userAppMetadata)
                QuestionMetricCache.refreshMetrics(questionSet.questions)
                Single.just(questionSet.metadata)
            } else {
                // Without a user and its app metadata there is nothing to load for
                Single.error(NoUserException())
            }
        }
    }

    private fun loadExportResult(context: Context): Single<QuestionSet> {
        return Single.defer {
            val stream = context.resources.openRawResource(R.raw.export)

            val moshi = MoshiProvider.get()

            // Reads the whole raw resource as UTF-8 text and closes the buffer before parsing.
            val buffer = Okio.buffer(Okio.source(stream))
            val exportJson = buffer.readUtf8()
            buffer.close()

            // A boolean resource decides whether the text must be decrypted before it is parsed as
            // JSON.
            val finalJson = if (context.resources.getBoolean(R.bool.decrypt_export)) {
                Decryptor.decrypt(exportJson)
            } else {
                exportJson
            }

            val exportAdapter = moshi.adapter<Export>(Export::class.java)
            val export = exportAdapter.fromJson(finalJson)

            // Bundled content is imported with fromRemote false, and only after that are the
            // bundled images copied from assets into the app's images directory.
            val questionSet = importExport(export!!, fromRemote = false).blockingGet()

            val imageDirectory = ImageFolders.imagesDirectory(context)
            AssetCopier.instance.copy(context.assets, "images", imageDirectory.path)

            Single.just(questionSet)
        }
    }

    fun importExport(export: Export, fromRemote: Boolean): Single<QuestionSet> {
        return Single.defer {
            val questionSet = processExport(export, fromRemote)
            // The new metadata replaces the cached one and is saved through LocalStore under the
            // same name string that unpinMetadata uses.
            cachedMetadata = questionSet.metadata
            LocalStore.saveAll("QuestionsMetadata", listOf(questionSet.metadata))
            Single.just(questionSet)
        }
    }

    private fun processExport(export: Export, fromRemote: Boolean): QuestionSet {
        val importResult = importItems(export.items!!.toList())
        // Falls back to UpdateManager.initialVersion when the export has no version. The question
        // count is the number kept after filtering, not the number of items.
        val version = export.version ?: UpdateManager.initialVersion
        val exportMetadata = QuestionsMetadata(version, importResult.questions.size, ArrayList(importResult.knowledgeAreas), fromRemote)
        return QuestionSet(exportMetadata, importResult.questions)
    }

    private fun importItems(exportItems: List<Export.Item>): ImportResult {
        val knowledgeAreas = HashSet<String>()
        // The cache is emptied first, so afterwards it holds only this export's questions.
        cachedQuestions.clear()
        // Drops items whose status is 1, keeping null and other statuses, and drops items with no
        // serial. When two items share a serial, the later one wins. Example: items A (status
        // null), B (status 1) and C (serial null) import only A.
        exportItems
                .filter { it.status == null || it.status != 1 }
                .filter { it.serial != null }
                .forEach { item ->
                    val dbQuestion = item.toQuestion()
                    cachedQuestions[item.serial!!] = dbQuestion
                    item.knowledgeArea?.let { knowledgeAreas.add(it) }
                }
        // values is a view of the cache map, so the inserted and returned collection reflects
        // later changes to the cache.
        val questions = cachedQuestions.values
        DatabaseHolder.database.questionDao.insertAll(questions)
        // Knowledge areas are deduplicated through the set, so their order is not defined.
        return ImportResult(questions, ArrayList(knowledgeAreas))
    }

    // endregion import export

    // region helpers

    private fun replaceCachedQuestions(questions: Collection<Question>) {
        cachedQuestions.clear()
        // When serials repeat, the later question overwrites the earlier one.
        questions.associateByTo(cachedQuestions) { it.serial }
    }

    private class ImportResult(val questions: Collection<Question>, val knowledgeAreas: List<String>)

    // endregion helpers

}
