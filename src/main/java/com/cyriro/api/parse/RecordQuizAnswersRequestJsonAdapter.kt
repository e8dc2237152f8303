/*
 * Converts RecordQuizAnswersRequest to and from a JSON object keyed "exam", "answers" and
 * "platform". It gets adapters once from the given Moshi, including one for the parameterized
 * answer list. fromJson accepts the keys in any order and skips unknown keys. It throws
 * JsonDataException when a value is null or when exam or answers is missing. An absent platform
 * becomes "Android". toJson throws on a null request and writes all three keys in order.
 */
package com.cyriro.api.parse

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class RecordQuizAnswersRequestJsonAdapter(moshi: Moshi) : JsonAdapter<RecordQuizAnswersRequest>() {
    /**
     * Indexes in this list are what selectName returns, so branches 0, 1 and 2 depend on this
     * order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("exam", "answers", "platform")

    private val parseCloudExamAdapter: JsonAdapter<ParseCloudExam> = moshi.adapter(ParseCloudExam::class.java, emptySet(), "exam")

    /**
     * Types.newParameterizedType builds the List<ParseCloudAnswer> type, so Moshi returns a list
     * adapter that decodes each element as a ParseCloudAnswer.
     */
    private val listOfParseCloudAnswerAdapter: JsonAdapter<List<ParseCloudAnswer>> = moshi.adapter(Types.newParameterizedType(List::class.java, ParseCloudAnswer::class.java), emptySet(), "answers")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "platform")

    override fun fromJson(reader: JsonReader): RecordQuizAnswersRequest {
        var exam: ParseCloudExam? = null
        var answers: List<ParseCloudAnswer>? = null
        var platform: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> exam = parseCloudExamAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'exam' was null at ${reader.path}")
                // An empty JSON array is accepted and gives an empty list; only null or a missing
                // key fails.
                1 -> answers = listOfParseCloudAnswerAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'answers' was null at ${reader.path}")
                2 -> platform = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'platform' was null at ${reader.path}")
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // exam and answers are required, but platform falls back to "Android"; for example
        // {"exam":…,"answers":[]} yields an empty answer list with platform "Android".
        return RecordQuizAnswersRequest(
            exam = exam ?: throw JsonDataException("Required property 'exam' missing at ${reader.path}"),
            answers = answers ?: throw JsonDataException("Required property 'answers' missing at ${reader.path}"),
            platform = platform ?: "Android"
        )
    }

    /**
     * A null request throws; callers that must write null wrap this adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: RecordQuizAnswersRequest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("exam")
        parseCloudExamAdapter.toJson(writer, value.exam)
        writer.name("answers")
        listOfParseCloudAnswerAdapter.toJson(writer, value.answers)
        writer.name("platform")
        stringAdapter.toJson(writer, value.platform)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(RecordQuizAnswersRequest)"
}
