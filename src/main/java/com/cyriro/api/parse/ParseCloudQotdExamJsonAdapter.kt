/*
 * Converts ParseCloudQotdExam to and from JSON in the same manner as the full exam adapter, but
 * over three fields. fromJson reads keys in any order into locals and checks for missing required
 * ones only after endObject; toJson writes examGuid, examDate and examType in that fixed order and
 * refuses a null exam.
 */
package com.cyriro.api.parse

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.Date

class ParseCloudQotdExamJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ParseCloudQotdExam>() {
  /**
   * Indices 0 to 2 of this list map to the when branches below; reordering it would send values to
   * the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("examGuid", "examDate",
      "examType")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "examGuid")

  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
      "examDate")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "examType")

  override fun fromJson(reader: JsonReader): ParseCloudQotdExam {
    var examGuid: String? = null
    var examDate: Date? = null
    var examType: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A null or absent examGuid both leave it null, with no error.
        0 -> examGuid = nullableStringAdapter.fromJson(reader)
        // An explicit null is rejected immediately with the reader path.
        1 -> examDate = dateAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'examDate' was null at ${reader.path}")
        2 -> examType = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'examType' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys and their values, nested objects included, are skipped.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With examDate present and examType missing, the error names examType; if both are missing,
    // examDate is reported first.
    return ParseCloudQotdExam(
        examGuid = examGuid,
        examDate = examDate ?: throw JsonDataException("Required property 'examDate' missing at ${reader.path}"),
        examType = examType ?: throw JsonDataException("Required property 'examType' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: ParseCloudQotdExam?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("examGuid")
    nullableStringAdapter.toJson(writer, value.examGuid)
    writer.name("examDate")
    dateAdapter.toJson(writer, value.examDate)
    writer.name("examType")
    stringAdapter.toJson(writer, value.examType)
    writer.endObject()
  }

  override fun toString(): String = buildString(40) {
    append("GeneratedJsonAdapter(")
    append("ParseCloudQotdExam")
    append(')')
  }
}
