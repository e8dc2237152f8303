/*
 * Converts RecordQotdAnswerRequest to and from a JSON object keyed "exam", "answer" and
 * "platform". It asks the given Moshi once for an adapter for each field type. fromJson reads the
 * keys in any order and skips unknown ones. It throws JsonDataException when a value that is
 * present is null, or when exam or answer is absent; only platform may be left out. toJson rejects
 * a null request and writes all three keys in a fixed order.
 */
package com.cyriro.api.parse

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class RecordQotdAnswerRequestJsonAdapter(moshi: Moshi) : JsonAdapter<RecordQotdAnswerRequest>() {
    /**
     * selectName returns the index of a name in this list, and when branches 0 to 2 rely on this
     * order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("exam", "answer", "platform")

    private val parseCloudQotdExamAdapter: JsonAdapter<ParseCloudQotdExam> = moshi.adapter(ParseCloudQotdExam::class.java, emptySet(), "exam")

    private val parseCloudAnswerAdapter: JsonAdapter<ParseCloudAnswer> = moshi.adapter(ParseCloudAnswer::class.java, emptySet(), "answer")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "platform")

    override fun fromJson(reader: JsonReader): RecordQotdAnswerRequest {
        var exam: ParseCloudQotdExam? = null
        var answer: ParseCloudAnswer? = null
        var platform: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> exam = parseCloudQotdExamAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'exam' was null at ${reader.path}")
                1 -> answer = parseCloudAnswerAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'answer' was null at ${reader.path}")
                // An explicit JSON null for platform is rejected here, while a missing platform
                // key falls back to the default below.
                2 -> platform = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'platform' was null at ${reader.path}")
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This repeats the constructor default, so {"exam":…,"answer":…} with no platform key
        // yields platform "Android".
        return RecordQotdAnswerRequest(
            exam = exam ?: throw JsonDataException("Required property 'exam' missing at ${reader.path}"),
            answer = answer ?: throw JsonDataException("Required property 'answer' missing at ${reader.path}"),
            platform = platform ?: "Android"
        )
    }

    /**
     * A null request throws here; as the message says, callers that need to write null wrap the
     * adapter in nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: RecordQotdAnswerRequest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("exam")
        parseCloudQotdExamAdapter.toJson(writer, value.exam)
        writer.name("answer")
        parseCloudAnswerAdapter.toJson(writer, value.answer)
        writer.name("platform")
        stringAdapter.toJson(writer, value.platform)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(RecordQotdAnswerRequest)"
}
