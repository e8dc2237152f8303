/*
 * Runs the content updater under Robolectric against the folder-backed S3 stub. The tests switch a
 * fresh bank to its newest upgrade, keep the installed bank when the asked version is absent, sync
 * an image listing longer than one page, and reject an export under another key. The assertions
 * show BankFixture.newUserWithBank's bank at 1.0.0 with 27 questions.
 */
package com.cyriro.update

import android.util.Base64
import com.cyriro.App
import com.cyriro.cache.BankFixture
import com.cyriro.cache.BankFixture.onIo
import com.cyriro.cache.QuestionCache
import com.cyriro.cache.QuestionMetricCache
import com.cyriro.cache.SessionManager
import com.cyriro.clepbiology.R
import com.cyriro.data.DatabaseHolder
import com.cyriro.platform.Decryptor
import com.cyriro.platform.ImageFolders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class ContentUpdaterTest {

    /**
     * Loads the stored questions keyed by serial, so a test can look one up or check that it is
     * gone.
     */
    private fun roomQuestions() = onIo { DatabaseHolder.database.questionDao.getAll() }.associateBy { it.serial }

    @Test
    fun switchesToTheLatestVersionOfTheContentServer() {
        BankFixture.newUserWithBank()
        val updater = App.instance.versionChecker
        val manifest = onIo { updater.loadManifest(true).blockingGet() }
        // From the installed metadata version, the manifest's newest upgrade must be 2.0.0.
        val latest = UpdateManager.findLatestUpgrade(onIo { QuestionCache.metadataSingle.blockingGet() }.version, manifest.versions)!!
        assertEquals("2.0.0", latest.version)

        onIo { updater.switchVersion(latest.version!!).blockingAwait(); true }

        // After the switch the bank must match 2.0.0: nine questions, BIO-0001 revised, BIO-0016
        // dropped, BIO-0028 added, and both metadata copies naming 2.0.0.
        val questions = roomQuestions()
        assertEquals(9, questions.size)
        assertTrue(questions.getValue("BIO-0001").explanation!!.endsWith("(Revised for content version 2.0.0.)"))
        assertFalse("BIO-0016" in questions)
        assertTrue("BIO-0028" in questions)
        assertEquals("2.0.0", onIo { QuestionCache.metadataSingle.blockingGet() }.version)
        assertEquals("2.0.0", SessionManager.getUserAppMetadata()!!.currentContentVersion)
        assertEquals(questions.keys, QuestionMetricCache.metricsMap.keys)
    }

    @Test
    fun missingVersionKeepsTheInstalledContent() {
        BankFixture.newUserWithBank()
        // The user's cloud metadata names a version that the content server does not have
        SessionManager.getUserAppMetadata()!!.currentContentVersion = "3.0.0"
        onIo { App.instance.versionChecker.switchVersion("3.0.0").blockingAwait(); true }

        // The failed switch keeps all 27 installed questions and sets the user's version back to
        // 1.0.0.
        assertEquals(27, roomQuestions().size)
        assertEquals("1.0.0", SessionManager.getUserAppMetadata()!!.currentContentVersion)
    }

    @Test
    fun imageSyncReadsEveryPageOfTheListing() {
        // S3 lists 1000 keys a page; this version has one image more
        val root = Files.createTempDirectory("s3").toFile()
        val images = File(root, App.instance.getString(R.string.content_bucket) + "/paged/1.0.0/images").apply { mkdirs() }
        // 1001 files are one more than the stub's page of 1000 keys, so reading only the first
        // page leaves one image out.
        repeat(1001) { File(images, "image$it.png").writeText("$it") }
        System.setProperty("s3.content.dir", root.path)
        // The stub client reads s3.content.dir once, when built, so clearing it right after create
        // still leaves this updater on the temporary folder.
        val updater = try { ContentUpdater.create(App.instance, "paged") } finally { System.clearProperty("s3.content.dir") }

        onIo { updater.syncImages("1.0.0").blockingAwait(); true }
        assertEquals(1001, File(ImageFolders.imagesDirectory(App.instance), "1.0.0").list()!!.size)
        root.deleteRecursively()
    }

    @Test
    fun exportUnderAnotherKeyIsRejected() {
        val iv = ByteArray(16) { it.toByte() }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(ByteArray(16) { 7 }, "AES"), IvParameterSpec(iv))
        // The payload is the 16-byte IV followed by the AES/CBC ciphertext of a small JSON
        // document, Base64-encoded, under a key the test makes up.
        val content = Base64.encodeToString(iv + cipher.doFinal("""{"version":"9.0.0","items":[]}""".toByteArray()), Base64.DEFAULT)

        assertThrows(GeneralSecurityException::class.java) { Decryptor.decrypt(content) }
    }
}
