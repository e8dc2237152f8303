/*
 * Wraps the optional list of Version entries from the JSON versions field. It parcels the list as
 * a presence flag, then a count, then each entry written by Version itself.
 */
package com.cyriro.update

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VersionManifest(
    @Json(name = "versions") val versions: List<Version>? = null
) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A 1 followed by the size marks a list, and a lone 0 marks null; createFromParcel reads
        // the same layout, so an empty list comes back empty, not null.
        if (versions != null) {
            dest.writeInt(1)
            dest.writeInt(versions.size)
            for (version in versions) {
                version.writeToParcel(dest, 0)
            }
        } else {
            dest.writeInt(0)
        }
    }


    class ManifestCreator : Parcelable.Creator<VersionManifest> {
        override fun createFromParcel(source: Parcel): VersionManifest {
            var versions: ArrayList<Version>? = null;
            if (source.readInt() != 0) {
                val size: Int = source.readInt();
                versions = ArrayList(size)
                for (i in 0 until size) {
                    // Each entry is read in sequence with Version's creator, matching the field
                    // order used in Version.writeToParcel.
                    versions.add(Version.CREATOR.createFromParcel(source));
                }
            }
            return VersionManifest(versions);
        }

        override fun newArray(size: Int) = arrayOfNulls<VersionManifest>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VersionManifest> = ManifestCreator()
    }
}
