package com.cyriro.cache

import android.Manifest
import com.cyriro.App
import com.cyriro.exam.ExamConfig
import com.cyriro.model.ExamWithQuestions
import com.cyriro.platform.PremiumManager
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.robolectric.Shadows.shadowOf

/**
 * Test set-up: a device without local data and a new user, as on the app's first start.
 * Work runs on the io scheduler, as the app runs it (Room refuses the main thread).
 */
internal object BankFixture {

    fun <T : Any> onIo(block: () -> T): T = Single.fromCallable(block).subscribeOn(Schedulers.io()).blockingGet()

    fun newUser(): AppUser = onIo {
        // A normal permission of the manifest, which Android grants on install
        shadowOf(App.instance).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        App.instance.cyriRo.clearAllLocalData()
        App.instance.cyriRo.runStepsAsync().blockingAwait()
        SessionManager.setUserExamMetadata(null)
        val email = "t${System.nanoTime()}@example.com"
        SessionManager.signUp(email, "secret-1", email).blockingGet()
    }

    fun newUserWithBank(): AppUser = newUser().also {
        onIo { QuestionCache.syncUserMetadata(App.instance).blockingGet() }
    }

    fun createExam(config: ExamConfig): ExamWithQuestions =
            onIo { ExamRepository.createExam(config, PremiumManager.status).blockingGet() }
}
