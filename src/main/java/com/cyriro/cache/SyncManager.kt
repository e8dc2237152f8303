/*
 * Coordinates syncing and clearing of the user's data across the repositories, the Parse local
 * datastore and the cloud. Instances come from Factory.create, which sets the context and the
 * appId that deleteParseObjects later reads. Most operations follow one pattern: unpin or delete
 * stored objects, then call reset on every repository in the repositories list, sometimes followed
 * by a network sync. Work inside defer blocks is blocking and runs on subscription, while the
 * unpinAllInBackground calls are only started and never awaited.
 */
package com.cyriro.cache

import android.content.Context
import com.parse.ParseObject
import com.cyriro.App
import com.cyriro.platform.storage.LocalStore
import com.cyriro.update.UpdateManager
import com.lanvivex.synthesize.findAll
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.Function6
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class SyncManager private constructor() {
    /**
     * Assigned by Factory.create and read by the ExamHistory query in deleteParseObjects; reading
     * it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var appId: String

    private lateinit var context: Context

    private val repositories: List<BaseRepository> =
            listOf(AnswerRecordRepository, ExamRepository, QotdRepository, QuestionCache, QuestionMetricCache)

    private fun resetRepositories() {
        repositories.forEach(BaseRepository::reset)
    }

    fun syncAll(): Single<Boolean> {
        // This reset runs as soon as syncAll is called, not when the returned Single is
        // subscribed.
        resetRepositories()

        // Each of the six sources subscribes on the io scheduler, so they run in parallel. The
        // result is true only if all six emit true (five true and one false give false), and an
        // error from any one of them fails the whole zip.
        return Single.zip(
            SessionManager.refreshUser().subscribeOn(Schedulers.io()),
            SessionManager.syncUserAppMetadata().subscribeOn(Schedulers.io()),
            SessionManager.syncUserExamMetadata().subscribeOn(Schedulers.io()),
            ExamRepository.syncExams().subscribeOn(Schedulers.io()),
            AnswerRecordRepository.syncRecords().subscribeOn(Schedulers.io()),
            QuestionMetricCache.sync().subscribeOn(Schedulers.io()),
            Function6 { a: Boolean, b: Boolean, c: Boolean, d: Boolean, e: Boolean, f: Boolean ->
                a && b && c && d && e && f
            }
        )
    }

    fun resetRepositoriesAsync(): Completable {
        return Completable.defer {
            resetRepositories()
            Completable.complete()
        }
    }

    fun updateMetadataIfStale(): Completable = Completable.defer {
        val metadata = QuestionCache.metadataSingle.blockingGet()

        // checkRemoteVersion emits true only after switching to a different remote version. So
        // stale means no switch was made, which includes the case where no remote metadata was
        // found.
        val stale = !checkRemoteVersion().blockingGet()

        if (stale) {
            val metadataDate = metadata.lastSyncDate
            val lastReset = SessionManager.getUserAppMetadata()?.lastProgressResetOrUpgradeDate

            val newerResetAvailable = lastReset != null && lastReset.after(metadataDate)

            if (newerResetAvailable) {
                syncAll().blockingGet()
            } else {
                syncAll().blockingGet()
            }
        }

        Completable.complete()
    }

    fun refresh(): Single<Boolean> {
        return Single.defer {
            resetRepositories()
            // The unpins are started in the background and not awaited, so true is emitted before
            // they finish.
            unpinMetadata()

            Single.just(true)
        }
    }

    fun unpinMetadata() {
        QuestionMetricCache.clearPinned()
        ParseObject.unpinAllInBackground("UserAppMetadata")
        ParseObject.unpinAllInBackground("UserExamMetadata")
    }

    fun clearExamData() {
        ParseObject.unpinAllInBackground("AnswerRecord")
        ParseObject.unpinAllInBackground("Exam")
        ParseObject.unpinAllInBackground("ExamHistory")

        App.instance.runInBackground(ExamRepository.clearLocalExams())

        QuestionMetricCache.clearPinned()
    }

    /**
     * Unlike clearExamData, this also wipes the local question database and the question metadata.
     */
    fun clearAllLocalData() {
        ParseObject.unpinAllInBackground("AnswerRecord")
        ParseObject.unpinAllInBackground("Exam")
        ParseObject.unpinAllInBackground("ExamHistory")

        App.instance.runInBackground(ExamRepository.clearLocalExams())

        QuestionCache.clearLocalDatabase()

        QuestionCache.unpinMetadata()

        QuestionMetricCache.clearPinned()
    }

    /**
     * The default argument blocks on the question cache when the method is called, before the
     * returned Single is subscribed. The Single emits true only when a version switch was
     * performed.
     */
    fun checkRemoteVersion(questionsMetadata: QuestionsMetadata = QuestionCache.metadataSingle.blockingGet()): Single<Boolean> {
        return Single.defer {
            val currentUser = SessionManager.restoreCurrentUser()!!
            val remoteMetadataResult = SessionManager.fetchUserAppMetadataFor(currentUser).blockingGet()

            if (!remoteMetadataResult.hasValue) return@defer Single.just(false)

            val result = remoteMetadataResult.get()!!
            val localVersion = questionsMetadata.version
            var remoteVersion = result.currentContentVersion

            // No usable remote version: fall back to the local content version
            if (remoteVersion == null || remoteVersion == "0.0.0") {
                remoteVersion = questionsMetadata.version

                SessionManager.getUserAppMetadata()?.apply {
                    currentContentVersion = remoteVersion
                    LocalStore.save("UserAppMetadata", this)
                }
            }

            // For example, with local 2.1.0 and remote 2.2.0, if isSameVersion reports them as
            // different, this waits for switchVersion("2.2.0") to complete and then emits true.
            if (!UpdateManager.isSameVersion(localVersion, remoteVersion)) {
                Timber.d("Remote version: %s Local version: %s. Updating to remote version", remoteVersion, localVersion)

                App.instance.versionChecker
                        .switchVersion(remoteVersion)
                        .blockingAwait()

                return@defer Single.just(true)
            }

            return@defer Single.just(false)
        }
    }

    fun resetLocal(): Single<Boolean> {
        return Single.defer {
            // The !! throws when no user is restored, and defer turns that into an error of the
            // Single.
            val currentUser = SessionManager.restoreCurrentUser()!!

            // Cloud deletion comes first and runs synchronously, so if it throws, no local data is
            // cleared.
            deleteParseObjects(currentUser)

            clearAllLocalData()

            SessionManager.resetUserAppMetadata(SessionManager.getUserAppMetadata()!!)

            resetRepositories()

            Single.just(true)
        }
    }

    fun uploadAndSync(): Completable {
        return Completable.defer {
            val currentUser = SessionManager.restoreCurrentUser()
            val userAppMetadata = SessionManager.getUserAppMetadata()

            // Without a user or stored metadata nothing is cleared, and the Completable still
            // completes.
            if (currentUser != null && userAppMetadata != null) {
                deleteParseObjects(currentUser)

                // clearExamData keeps the question database, whose questions are then used to
                // rebuild the metrics.
                clearExamData()

                resetRepositories()

                QuestionMetricCache.refreshMetrics(QuestionCache.getQuestionsSingle().blockingGet().values)

                SessionManager.resetUserAppMetadata(SessionManager.getUserAppMetadata()!!)

                // The increment is made on the metadata read at the start and is saved locally
                // through LocalStore.
                userAppMetadata.incrementProgressResets()
                LocalStore.save("UserAppMetadata", userAppMetadata)
            }

            Completable.complete()
        }
    }

    /**
     * Collects ExamHistory, exams, question metrics and cloud answer records, then deletes them
     * all in one blocking ParseObject.deleteAll call. A failing fetch throws before anything is
     * deleted.
     */
    private fun deleteParseObjects(currentUser: AppUser) {
        val answerRecords = AnswerRecordRepository.fetchCloudRecords().blockingGet()

        val exams = ExamRepository.observeExams().blockingGet()

        val examHistory = ExamHistory.createQuery(currentUser, appId).findAll()

        val questionMetrics = QuestionMetricCache.fetchMetrics().blockingGet()

        val allResults = mutableListOf<ParseObject>().apply {
            addAll(examHistory)
            addAll(exams)
            addAll(questionMetrics)
            addAll(answerRecords)
        }

        ParseObject.deleteAll(allResults)
    }

    companion object Factory {
        fun create(context: Context, appId: String): SyncManager {
            val syncer = SyncManager()
            // Keeping the application context means an Activity passed in is not retained by this
            // instance.
            syncer.context = context.applicationContext
            syncer.appId = appId

            return syncer
        }
    }
}
