/*
 * Downloads versioned question content from an S3 bucket under a cloud-folder prefix and installs
 * it into the local caches. The companion factory wires the S3 client, transfer manager, bucket
 * name and context; it is the only way to build an instance, since the constructor is private and
 * every lateinit field is set there. loadManifest caches the parsed version manifest in memory.
 * selectVersion, switchVersion and activateVersion each download and decrypt a version's export
 * before touching local data, then import it, refresh metrics and record the version in the user's
 * metadata. syncImages mirrors the remote image listing into local version folders, and every
 * public method does its blocking work inside a deferred Rx source, so the subscriber picks the
 * thread.
 */
package com.cyriro.update

import android.content.Context
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.AmazonS3Exception
import com.amazonaws.services.s3.model.ListObjectsV2Request
import com.amazonaws.services.s3.model.ListObjectsV2Result
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.parse.ParseObject
import com.cyriro.App
import com.cyriro.cache.ExamRepository
import com.cyriro.cache.QuestionCache
import com.cyriro.cache.QuestionMetricCache
import com.cyriro.cache.SessionManager
import com.cyriro.clepbiology.R
import com.cyriro.job.TransferImagesJob
import com.cyriro.platform.Decryptor
import com.cyriro.platform.ImageFolders
import com.cyriro.platform.QuestionCounts
import com.cyriro.shared.Export
import com.cyriro.shared.MoshiProvider
import io.reactivex.Completable
import io.reactivex.Single
import okio.Okio
import timber.log.Timber
import java.io.File
import java.net.HttpURLConnection
import java.util.Date

class ContentUpdater private constructor() {

    private lateinit var amazonS3: AmazonS3

    private lateinit var transferManager: TransferManager

    /**
     * Prefix for every remote key: the manifest, each version's export and each version's images
     * live under it.
     */
    private var cloudFolder: String = ""

    private lateinit var contentBucket: String

    private lateinit var context: Context

    /**
     * In-memory manifest cache, read and written only while holding lock.
     */
    private var manifest: VersionManifest? = null

    private val lock = Any()

    companion object UpdaterFactory {

        // Builds a client with Cognito cached credentials, pinned to US_EAST_1, and reads the
        // bucket name from a string resource.
        fun create(context: Context, cloudFolder: String): ContentUpdater {

            val credentialsProvider = CognitoCachingCredentialsProvider(
                    context,
                    "YOUR_AWS_ACCOUNT_ID",
                    "YOUR_COGNITO_IDENTITY_POOL_ID",
                    "YOUR_COGNITO_ROLE_ARN",
                    "YOUR_COGNITO_ROLE_ARN",
                    Regions.US_EAST_1)

            return ContentUpdater().apply {
                amazonS3 = AmazonS3Client(credentialsProvider)
                amazonS3.setRegion(Region.getRegion(Regions.US_EAST_1))
                transferManager = TransferManager(amazonS3)
                this.cloudFolder = cloudFolder
                this.context = context
                contentBucket = context.getString(R.string.content_bucket)
            }
        }
    }

    /**
     * Returns the cached manifest unless forceDownload clears it first. The download and parse run
     * inside synchronized, so concurrent subscribers fetch the file once and later ones get the
     * cached copy. Any download or parse exception becomes the Single's error, and the cache stays
     * null.
     */
    fun loadManifest(forceDownload: Boolean = false): Single<VersionManifest> {
        return Single.defer {
            synchronized(lock) {

                if (forceDownload) {
                    manifest = null
                }

                val currentManifest = manifest
                if (currentManifest != null) {
                    return@defer Single.just(currentManifest)
                }

                val remotePath = "$cloudFolder/manifest.json"
                Timber.d("Remote Path: $remotePath")
                val manifestFile = File(context.cacheDir, "manifest.json")
                // Blocks until cacheDir/manifest.json has been overwritten with the remote copy.
                transferManager.download(contentBucket, remotePath, manifestFile).waitForCompletion()

                val source = Okio.buffer(Okio.source(manifestFile))
                val content = source.readUtf8()
                source.close()
                val adapter = MoshiProvider.get().adapter(VersionManifest::class.java)
                // Throws if the file's JSON is a literal null, which fails the Single.
                val loadedManifest = adapter.fromJson(content)!!
                manifest = loadedManifest
                Single.just(loadedManifest)
            }
        }
    }

    /**
     * The export is fetched before anything is cleared, so a failed download leaves local content
     * intact. After that, the database, pinned metrics and local exams are wiped and replaced.
     */
    fun selectVersion(version: String): Completable {
        // NOTE: Use with caution!
        // All content will be deleted and new one installed.
        return Completable.defer {
            val export = loadExport(version)
                    .blockingGet()

            // Clear all local data
            QuestionCache.clearLocalDatabase()
            QuestionMetricCache.clearPinned()

            // Import new content
            val questionSet = QuestionCache.importExport(export, true)
                    .blockingGet()

            QuestionMetricCache.refreshMetrics(questionSet.questions)

            ExamRepository.clearLocalExams()
                    .blockingAwait()

            // Throws if no user metadata is loaded, after the import has already run.
            SessionManager.userAppMetadata!!.let { metadata ->
                metadata.currentContentVersion = version
                SessionManager.saveUserAppMetadata(metadata)
            }

            Completable.complete()
        }
    }

    /**
     * Like selectVersion, but it also unpins QuestionMetrics and clears sync data, and it
     * tolerates a missing export.
     */
    fun switchVersion(version: String): Completable {
        return Completable.defer {
            try {
                val export = loadExport(version)
                        .blockingGet()

                // If we managed to download the export, queue images.
                TransferImagesJob.schedule(version)

                // Clear all local data
                ParseObject.unpinAll("QuestionMetrics")
                QuestionCache.clearLocalDatabase()
                App.instance
                        .syncManager
                        .clearAllLocalData()

                // Import new content
                val questionSet = QuestionCache.importExport(export, true)
                        .blockingGet()

                QuestionMetricCache.refreshMetrics(questionSet.questions)

                ExamRepository.clearLocalExams()
                        .blockingAwait()

                SessionManager.userAppMetadata!!.let { metadata ->
                    metadata.currentContentVersion = version
                    SessionManager.saveUserAppMetadata(metadata)
                }
            }
            catch (e: Exception) {
                // A missing export (404) keeps the version of the locally stored content
                if (e is AmazonS3Exception && e.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // On a 404 nothing has been cleared yet, so the recorded version is reset to
                    // the version of the content already stored locally, and the Completable
                    // completes normally.
                    SessionManager.userAppMetadata!!.let { metadata ->
                        metadata.currentContentVersion = QuestionCache.metadataSingle
                                .blockingGet().version
                        SessionManager.saveUserAppMetadata(metadata)
                    }
                }
                else {
                    // Any other failure surfaces as the Completable's error.
                    throw e
                }
            }

            Completable.complete()
        }
    }

    /**
     * Resets repositories through the sync manager instead of clearing caches one by one. It then
     * unlocks newly eligible questions before saving the version.
     */
    fun activateVersion(version: String): Completable {
        return Completable.defer {
            // Clear the local cache and import
            val export = loadExport(version)
                    .blockingGet()

            App.instance
                    .syncManager
                    .resetRepositoriesAsync()
                    .blockingAwait()

            val questionSet = QuestionCache.importExport(export, true)
                    .blockingGet()

            QuestionMetricCache.refreshMetrics(questionSet.questions)

            // Unlock any new questions that are eligible for this user.
            val prefs = App.instance.brandConfigHelper
            val metadata = SessionManager.userAppMetadata!!
            val amountOfQuestionsEligibleForUnlocking = QuestionCounts.Counter.countEligibleForUnlocking(prefs, metadata)

            // Unlocking is skipped when the count is zero or negative.
            if (amountOfQuestionsEligibleForUnlocking > 0) {
                QuestionMetricCache.unlockMetrics(amountOfQuestionsEligibleForUnlocking)
                        .blockingGet()
            }

            metadata.currentContentVersion = version
            SessionManager.saveUserAppMetadata(metadata)

            // Images are queued only after the import and metadata save have succeeded.
            TransferImagesJob.schedule(version)

            Completable.complete()
        }
    }

    /**
     * Remote and local images are matched by bare file name. An image is fetched when it is
     * missing locally or when its local mtime is earlier than the remote lastModified. For
     * example, a local file modified at 10:00 and a remote object modified at 10:05 gets
     * re-downloaded over the existing file.
     */
    fun syncImages(version: String): Completable {
        return Completable.defer {
            val remotePath = "$cloudFolder/$version/images"

            val localImagesFolder = ImageFolders.imagesDirectory(context)
            var listObjectsResult = amazonS3.listObjectsV2(contentBucket, remotePath)

            Timber.d("Found ${listObjectsResult.keyCount} remote images")

            val local = scanImageFiles(localImagesFolder)
            // The first page of the listing; truncated listings are merged in below.
            val remote = indexByFileName(listObjectsResult)
            // A listing holds one page of keys; the rest follow its continuation token
            while (listObjectsResult.isTruncated) {
                listObjectsResult = amazonS3.listObjectsV2(ListObjectsV2Request().withBucketName(contentBucket)
                        .withPrefix(remotePath).withContinuationToken(listObjectsResult.nextContinuationToken))
                // putAll replaces entries, so when two pages share a file name the later page
                // wins.
                remote.putAll(indexByFileName(listObjectsResult))
            }

            // Find all new and updated images
            val iterator = remote.keys.iterator()
            while (iterator.hasNext()) {
                val key = iterator.next()

                val localImage = local[key]
                val remoteImage = remote[key]!!

                if (localImage == null) {
                    Timber.d("New image: $key needs a fresh download")
                    // New files go into a folder named after the version segment of the key, not
                    // into the folder for the version argument.
                    downloadImage(localImagesFolder, key, remoteImage)
                    continue
                }

                val localImageMTimeDate = Date(localImage.lastModified())
                if (localImageMTimeDate.before(remoteImage.lastModified)) {
                    Timber.d("Image has been modified more recently. Downloading $key")
                    // An update overwrites the existing local file wherever it sits.
                    downloadToFile(remoteImage.key, localImage)
                }
                else {
                    Timber.d("Image $key was not modified")
                }
            }

            // Find which images should be removed locally
            val localIterator = local.keys.iterator()
            while (localIterator.hasNext()) {
                val key = localIterator.next()

                // The local scan covers every version subfolder, so any file whose name is absent
                // from this version's listing is deleted, including images stored under other
                // version folders.
                if (!remote.containsKey(key)) {
                    Timber.d("Deleting now obsolete image $key")
                    local[key]!!.delete()
                }
            }

            Completable.complete()
        }
    }

    /**
     * Returns an empty map when the folder is null or cannot be listed. Only direct subdirectories
     * are scanned, one level deep.
     */
    private fun scanImageFiles(imagesFolder: File?): HashMap<String, File> {
        val localHashMap = HashMap<String, File>()

        if (imagesFolder == null || imagesFolder.listFiles() == null) {
            return HashMap()
        }

        // Then iterate through all files in the image directories
        val imagesFolders = imagesFolder.listFiles().filter {
            // list() returns null for plain files, so loose files directly in imagesFolder are
            // skipped.
            it.list() != null
        }

        imagesFolders.forEach { folder ->
            folder.listFiles()
                    .filter {
                        !it.isDirectory
                    }
                    .forEach {
                        // When the same file name appears in two subfolders, the one visited later
                        // replaces the earlier entry.
                        localHashMap[it.name] = it
                    }
        }

        return localHashMap
    }

    private fun indexByFileName(result: ListObjectsV2Result?): HashMap<String, S3ObjectSummary> {
        return when {
            // A null result, null summaries or an empty page all yield an empty map. With
            // associateBy, the last summary wins for a duplicate file name.
            result == null || result.objectSummaries == null || result.objectSummaries.isEmpty() -> HashMap()
            else -> HashMap(result.objectSummaries.associateBy(this::getFileName))
        }
    }

    private fun downloadImage(localImagesFolder: File, key: String, s3ObjectSummary: S3ObjectSummary) {
        // For the key prefix/1.0.0/images/a.png this creates folder 1.0.0 and the empty file
        // a.png, then fills it.
        File(localImagesFolder, getVersionFromKey(s3ObjectSummary))
                .let {
                    it.mkdirs()
                    File(it, key)
                }
                .apply { createNewFile() }
                .let {
                    downloadToFile(s3ObjectSummary.key, it)
                }
    }

    private fun downloadToFile(remotePath: String, output: File) {
        // Blocks the calling thread until the object has been written to output.
        transferManager.download(contentBucket, remotePath, output).waitForCompletion()
    }

    private fun getFileName(input: S3ObjectSummary): String {
        // Given .../versions/1.0.0/export.json we want to get export.json
        val parts = input.key.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // dropLastWhile strips trailing empty segments, so a/b/ yields b. A key with no slash
        // yields the whole key.
        return parts[parts.size - 1]
    }

    private fun getVersionFromKey(input: S3ObjectSummary): String {
        // Given .../1.0.0/images/sample.png we want to get 1.0.0
        val parts = input.key.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Requires at least three non-empty-trailing segments; shorter keys throw an index
        // exception.
        return parts[parts.size - 3]
    }

    /**
     * Nothing is cached here: each subscription downloads the export again and overwrites
     * cacheDir/export.json.
     */
    private fun loadExport(version: String): Single<Export> {
        return Single.defer {
            val remotePath = "$cloudFolder/$version/export.json"

            File(context.cacheDir, "export.json")
                    .apply {
                        transferManager.download(contentBucket, remotePath, this).waitForCompletion()
                    }.let {
                        val source = Okio.buffer(Okio.source(it))
                        val content = source.readUtf8()
                        source.close()
                        // The file holds encrypted text, which is decrypted before Moshi parses
                        // it; a literal null parse result throws.
                        val decryptedJson = Decryptor.decrypt(content)
                        val adapter = MoshiProvider.get().adapter(Export::class.java)
                        Single.just(adapter.fromJson(decryptedJson)!!)
                    }
        }
    }
}
