/*
 * Converts ParseCloudExam to and from JSON, using field adapters obtained once from the Moshi
 * instance at construction. fromJson reads keys in any order into locals and builds the exam only
 * after endObject, so missing required fields are reported last; toJson writes all six fields in a
 * fixed order.
 */
package com.cyriro.api.parse

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.Date

class ParseCloudExamJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ParseCloudExam>() {
  /**
   * selectName returns the position of the name in this list, matching the when branches 0 to 5,
   * or -1 for any other name, so the order must stay in step with those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("examGuid", "examDate",
      "examMode", "examPeriodSecs", "examType", "isRetake")

  /**
   * The last argument only labels errors; a JSON null read through this adapter gives null, not an
   * exception.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "examGuid")

  /**
   * The Moshi instance must be able to supply an adapter for Date.
   */
  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
      "examDate")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "examMode")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "examPeriodSecs")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "examType")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isRetake")

  override fun fromJson(reader: JsonReader): ParseCloudExam {
    var examGuid: String? = null
    var examDate: Date? = null
    var examMode: Int? = null
    var examPeriodSecs: Long? = null
    var examType: String? = null
    var isRetake: Boolean? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> examGuid = nullableStringAdapter.fromJson(reader)
        // An explicit null fails here with the current path, while an absent key fails after the
        // loop; a repeated key keeps its last value.
        1 -> examDate = dateAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'examDate' was null at ${reader.path}")
        2 -> examMode = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'examMode' was null at ${reader.path}")
        3 -> examPeriodSecs = longAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'examPeriodSecs' was null at ${reader.path}")
        4 -> examType = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'examType' was null at ${reader.path}")
        5 -> isRetake = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'isRetake' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value too keeps the reader aligned on the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: with examPeriodSecs and examType both absent, the arguments are checked in order,
    // so the error names examPeriodSecs.
    return ParseCloudExam(
        examGuid = examGuid,
        examDate = examDate ?: throw JsonDataException("Required property 'examDate' missing at ${reader.path}"),
        examMode = examMode ?: throw JsonDataException("Required property 'examMode' missing at ${reader.path}"),
        examPeriodSecs = examPeriodSecs ?: throw JsonDataException("Required property 'examPeriodSecs' missing at ${reader.path}"),
        examType = examType ?: throw JsonDataException("Required property 'examType' missing at ${reader.path}"),
        isRetake = isRetake ?: throw JsonDataException("Required property 'isRetake' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: ParseCloudExam?) {
    if (value == null) {
      // A nullSafe wrapper is needed to write a JSON null for a whole exam.
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("examGuid")
    nullableStringAdapter.toJson(writer, value.examGuid)
    writer.name("examDate")
    dateAdapter.toJson(writer, value.examDate)
    writer.name("examMode")
    intAdapter.toJson(writer, value.examMode)
    writer.name("examPeriodSecs")
    longAdapter.toJson(writer, value.examPeriodSecs)
    writer.name("examType")
    stringAdapter.toJson(writer, value.examType)
    writer.name("isRetake")
    booleanAdapter.toJson(writer, value.isRetake)
    writer.endObject()
  }

  /**
   * Yields GeneratedJsonAdapter(ParseCloudExam); 40 is only the builder's initial capacity.
   */
  override fun toString(): String = buildString(40) {
    append("GeneratedJsonAdapter(")
    append("ParseCloudExam")
    append(')')
  }
}
