/*
 * Holds one release entry (name, version string, message and description, all optional), read from
 * JSON by Moshi and passed between Android components as a Parcelable.
 */
package com.cyriro.update

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Version(
    @Json(name = "name") var name: String? = null,
    @Json(name = "version") val version: String? = null,
    @Json(name = "message") var message: String? = null,
    @Json(name = "description") var description: String? = null
) : Parcelable {
    /**
     * Leaves out description; null fields print as the text null.
     */
    override fun toString(): String {
        return name + "\n" + version + "\n" + message
    }

    override fun describeContents() = 0
    /**
     * The four strings are written in this order and read back by position in createFromParcel, so
     * both must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(version)
        dest.writeString(message)
        dest.writeString(description)
    }


    class VersionCreator : Parcelable.Creator<Version> {
        override fun createFromParcel(source: Parcel) =
            Version(source.readString(), source.readString(), source.readString(), source.readString())

        override fun newArray(size: Int) = arrayOfNulls<Version>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Version> = VersionCreator()
    }
}
