/*
 * Calls Parse cloud functions to list tutors, check availability and send a contact request, each
 * sending the app id as "id" or extra fields. Every call is deferred, so the work runs on
 * subscription and blocks the subscribing thread until the cloud task completes. The tutor list
 * and availability are cached in fields after a successful response. Failures are logged and emit
 * an empty list or UNKNOWN, while contactTutor propagates its error.
 */
package com.cyriro.platform

import com.parse.ParseCloud
import com.parse.ParseObject
import com.cyriro.model.Tutor
import com.cyriro.cache.SessionManager
import io.reactivex.Completable
import io.reactivex.Single
import timber.log.Timber
import java.util.concurrent.Callable

class TutorService(val appId: String, val appName: String) {

    enum class Availability {
        UNKNOWN,
        AVAILABLE,
        UNAVAILABLE
    }

    /**
     * Built once on first use from the appId given at construction.
     */
    private val parameters: Map<String, String> by lazy {
        val params = HashMap<String, String>()
        params["id"] = appId

        params
    }

    /**
     * Stays UNKNOWN until a call returns a value; once set it is never reset.
     */
    private var availability = Availability.UNKNOWN
    private val tutors = mutableListOf<Tutor>()

    /**
     * Each read creates a new Single; a non-empty cache emits the internal list instance itself.
     */
    val fetchTutors: Single<List<Tutor>>
        get() = Single.defer(Callable {
            if (!tutors.isEmpty()) {
                return@Callable Single.just(tutors)
            }

            val task = ParseCloud.callFunctionInBackground<ArrayList<ParseObject>>(
                    "fetchTutors", parameters)

            // Blocks the subscribing thread until the cloud function finishes.
            task.waitForCompletion()

            val list = task.result

            if (list != null) {
                // Cleared first so repeated successful fetches do not duplicate entries.
                clearTutors()

                // Tutors with null or empty subjects are dropped; if all are dropped the cache
                // stays empty and the next subscription calls the cloud again.
                tutors.addAll(Tutor.fromList(list).filter { (it.subjects?.isNotEmpty()) ?: false })

                return@Callable Single.just(tutors)
            }

            val exception = task.error

            if (exception != null) {
                Timber.e(exception)
            } else {
                Timber.w("Invalid response (fetchTutors)")
            }

            // Default
            Single.just(ArrayList<Tutor>())
        })

    fun fetchAvailability(): Single<Availability> = Single.defer(Callable {
        if (availability !== Availability.UNKNOWN) {
            return@Callable Single.just(availability)
        }

        val task = ParseCloud.callFunctionInBackground<Boolean>(
                "areTutorsAvailable", parameters)

        task.waitForCompletion()

        val available = task.result

        if (available != null) {
            availability = if (available) Availability.AVAILABLE else Availability.UNAVAILABLE

            return@Callable Single.just(availability)
        }

        val exception = task.error

        if (exception != null) {
            Timber.e(exception)
        } else {
            Timber.w("Invalid response (areTutorsAvailable)")
        }

        // Default
        Single.just(Availability.UNKNOWN)
    })

    fun contactTutor(
        tutor: Tutor,
        firstName: String,
        lastName: String,
        emailAddress: String,
        phone: String,
        zipCode: String
    ): Completable = Completable.defer(Callable {
        val tutorId = tutor.id.toString()
        // A missing or blank name falls back to "tutor".
        val tutorName = if (tutor.name != null && tutor.name!!.isNotBlank()) tutor.name!! else "tutor"

        val params = mapOf(
            "tutorId" to tutorId,
            "firstName" to firstName,
            "lastName" to lastName,
            "emailAddress" to emailAddress,
            "phone" to phone,
            "zipCode" to zipCode,
            "appName" to appName,
            "tutorName" to tutorName
        )

        var shouldSaveUser = false

        val user = SessionManager.restoreCurrentUser()

        // Only null user fields are filled in, and the user is saved only if one changed. This
        // happens before the cloud call, so it persists even when the call fails.
        if (user != null) {
            if (user.firstName == null) {
                user.firstName = firstName
                shouldSaveUser = true
            }

            if (user.lastName == null) {
                user.lastName = lastName
                shouldSaveUser = true
            }

            if (user.email == null) {
                user.email = emailAddress
                shouldSaveUser = true
            }

            if (shouldSaveUser) {
                SessionManager.persistUser(user)
            }
        }

        val task = ParseCloud.callFunctionInBackground<Any>("contactTutor", params)

        task.waitForCompletion()

        // Throwing inside the deferred callable makes the Completable emit this error to its
        // subscriber.
        task.error?.let {
            throw it
        }

        Completable.complete()
    })

    fun clearTutors() {
        tutors.clear()
    }

    companion object
}
