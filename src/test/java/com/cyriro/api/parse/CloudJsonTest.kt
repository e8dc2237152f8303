/*
 * Checks how the app's shared Moshi instance reads and writes the JSON exchanged with Parse Cloud
 * code. The content manifest and brand config are read with unknown keys skipped and missing ones
 * left null. The quiz and QOTD answer requests are written with a platform field and ISO dates,
 * and they read back intact. A QOTD question without its serial is refused. Each test builds its
 * own JSON, so none depends on another or on a server.
 */
package com.cyriro.api.parse

import com.cyriro.shared.BrandConfig
import com.cyriro.shared.MoshiProvider
import com.cyriro.update.VersionManifest
import com.squareup.moshi.JsonDataException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CloudJsonTest {
    private val moshi = MoshiProvider.get()

    @Test
    fun readsTheContentManifest() {
        // The unknown "extra" key must be skipped, and the second entry, which has no name or
        // message, must still parse with its name as null.
        val json = """{"versions":[{"name":"Fall","version":"1.2.0","message":"New questions","extra":1},{"version":"2.0.0"}]}"""
        val versions = moshi.adapter(VersionManifest::class.java).fromJson(json)!!.versions!!
        assertEquals("1.2.0", versions[0].version)
        assertEquals("New questions", versions[0].message)
        assertNull(versions[1].name)
        assertEquals("2.0.0", versions[1].version)
    }

    @Test
    fun readsTheBrandConfig() {
        // The k-prefixed keys land on plain property names, and kQotDLimit arrives as a string and
        // stays one.
        val json = """{"kCloudFolder":"clep-biology","kQotDLimit":"3","kIsPartnership":false,"relatedApps":[{"name":"CLEP Chemistry"}]}"""
        val config = moshi.adapter(BrandConfig::class.java).fromJson(json)!!
        assertEquals("clep-biology", config.cloudFolder)
        assertEquals("3", config.qotdLimit)
        assertEquals(false, config.isPartnership)
        assertEquals("CLEP Chemistry", config.relatedApps!![0].name)
    }

    @Test
    fun writesTheQuizAnswersRequest() {
        val question = ParseCloudQuestion(true, false, false, "Population Biology", "BIO-7")
        val answer = ParseCloudAnswer(Date(0), true, false, "B", "Mitochondria", question)
        val exam = ParseCloudExam("guid-1", Date(0), 1, 1200L, "practice", false)
        // The request is written to a string and then parsed with JSONObject, so the assertions
        // check the JSON as Cloud code would receive it.
        val json = JSONObject(moshi.adapter(RecordQuizAnswersRequest::class.java).toJson(RecordQuizAnswersRequest(exam, listOf(answer))))

        // The platform is not passed to the constructor, so the request supplies "Android" by
        // itself.
        assertEquals("Android", json.getString("platform"))
        // Date(0) is the epoch, so examDate must come out as UTC ISO 8601 with milliseconds,
        // whatever the device's time zone.
        assertEquals("1970-01-01T00:00:00.000Z", json.getJSONObject("exam").getString("examDate"))
        assertEquals(1200L, json.getJSONObject("exam").getLong("examPeriodSecs"))
        val written = json.getJSONArray("answers").getJSONObject(0)
        assertEquals(true, written.getBoolean("isCorrect"))
        assertEquals("BIO-7", written.getJSONObject("question").getString("questionSerial"))
    }

    @Test
    fun qotdAnswerRequestReadsBackWithDefaultPlatform() {
        val adapter = moshi.adapter(RecordQotdAnswerRequest::class.java)
        val request = RecordQotdAnswerRequest(
            ParseCloudQotdExam("guid-1", Date(86_400_000L), "qotd"),
            ParseCloudAnswer(Date(86_400_000L), false, true, "A", "Ribosome",
                ParseCloudQuestion(false, true, true, "Molecular and Cellular Biology", "BIO-1"))
        )
        val json = JSONObject(adapter.toJson(request))
        // With platform removed, reading falls back to the default value, so the decoded request
        // still equals the original.
        json.remove("platform")
        assertEquals(request, adapter.fromJson(json.toString()))
    }

    @Test
    fun parsesTheQotdResultInOrder() {
        // parse reads the "result" array, maps each "serial" to questionSerial and keeps the
        // array's order.
        val response = FetchQotdResponse.parse(JSONObject("""{"result":[{"serial":"BIO-3","compositeKey":"k3"},{"serial":"BIO-9","compositeKey":"k9"}]}"""))
        assertEquals(listOf("BIO-3", "BIO-9"), response.result.map { it.questionSerial })
    }

    @Test(expected = JsonDataException::class)
    fun qotdQuestionWithoutSerialIsRejected() {
        // compositeKey alone is not enough: serial is required, so Moshi throws JsonDataException.
        moshi.adapter(QotdQuestion::class.java).fromJson("""{"compositeKey":"k3"}""")
    }
}
