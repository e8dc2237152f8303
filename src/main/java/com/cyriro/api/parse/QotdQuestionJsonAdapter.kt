/*
 * Reads and writes QotdQuestion as a JSON object with the keys "serial" and "compositeKey". Both
 * values go through one String adapter, taken from the given Moshi when the adapter is built.
 * fromJson accepts the keys in any order, keeps the last value for a repeated key and skips
 * unknown keys. It throws JsonDataException when a value is null or a key is missing. toJson
 * writes both keys in a fixed order.
 */
package com.cyriro.api.parse

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class QotdQuestionJsonAdapter(moshi: Moshi) : JsonAdapter<QotdQuestion>() {
    /**
     * selectName returns the position of a name in this list, so when branch 0 must stay "serial"
     * and branch 1 must stay "compositeKey".
     */
    private val options: JsonReader.Options = JsonReader.Options.of("serial", "compositeKey")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "questionSerial")

    override fun fromJson(reader: JsonReader): QotdQuestion {
        var questionSerial: String? = null
        var compositeKey: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> questionSerial = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'questionSerial' was null at ${reader.path}")
                1 -> compositeKey = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'compositeKey' was null at ${reader.path}")
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return QotdQuestion(
            questionSerial = questionSerial ?: throw JsonDataException("Required property 'questionSerial' missing at ${reader.path}"),
            compositeKey = compositeKey ?: throw JsonDataException("Required property 'compositeKey' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: QotdQuestion?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("serial")
        stringAdapter.toJson(writer, value.questionSerial)
        writer.name("compositeKey")
        stringAdapter.toJson(writer, value.compositeKey)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(QotdQuestion)"
}
