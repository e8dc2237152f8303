/*
 * Converts a Version to and from a JSON object with four string fields, in the form of a Moshi
 * generated adapter. Reading walks the keys, matches each against a fixed option list and records
 * which keys appeared, so that absent ones keep the Version() defaults. Writing emits the four
 * fields in a fixed order.
 */
package com.cyriro.update

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class VersionJsonAdapter(moshi: Moshi) : JsonAdapter<Version>() {
    /**
     * The index of each name here is what selectName returns, and the when branches 0 to 3 depend
     * on it, so reordering this list breaks the mapping.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name","version","message","description");
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(), "name");

    public override fun fromJson(reader: JsonReader): Version {
        var name: String? = null;
        var version: String? = null;
        var message: String? = null;
        var description: String? = null;

        // These flags tell an absent key apart from one present with a null value, since the local
        // variable is null in both cases.
        var name_set: Int = 0;
        var version_set: Int = 0;
        var message_set: Int = 0;
        var description_set: Int = 0;

        reader.beginObject();
        while (reader.hasNext()) {
                when (reader.selectName(options)) {
                    -1 -> {
                         // An unrecognised key has both its name and its value consumed, so the
                         // reader stays positioned on the next key.
                         reader.skipName();
                         reader.skipValue();
                    }
                    0 -> {
                         name = nullableStringAdapter.fromJson(reader);
                         name_set = 1;
                    }
                    1 -> {
                         version = nullableStringAdapter.fromJson(reader);
                         version_set = 1;
                    }
                    2 -> {
                         message = nullableStringAdapter.fromJson(reader);
                         message_set = 1;
                    }
                    3 -> {
                         description = nullableStringAdapter.fromJson(reader);
                         description_set = 1;
                    }
                    else -> { }
                }
        }
        reader.endObject();

        // Every default is currently null, so an absent key and an explicit null give the same
        // result; the flags only matter if the defaults change.
        val defaults = Version();

        return defaults.copy(
            if (name_set == 0) defaults.name else name,
            if (version_set == 0) defaults.version else version,
            if (message_set == 0) defaults.message else message,
            if (description_set == 0) defaults.description else description)
    }


    public override fun toJson(writer: JsonWriter, value: Version?): Unit {
        if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.");
        writer.beginObject();
        writer.name("name");
        nullableStringAdapter.toJson(writer, value.name);
        writer.name("version");
        nullableStringAdapter.toJson(writer, value.version);
        writer.name("message");
        nullableStringAdapter.toJson(writer, value.message);
        writer.name("description");
        nullableStringAdapter.toJson(writer, value.description);
        writer.endObject();
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Version)"
    }
}
