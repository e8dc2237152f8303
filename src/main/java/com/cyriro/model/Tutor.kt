/*
 * Builds tutors from Parse objects in fromList and carries them between screens as parcels,
 * writing and reading the nine fields in one fixed order.
 */
package com.cyriro.model

import android.os.Parcel
import android.os.Parcelable
import com.parse.ParseObject

/**
 * A Wyzant tutor, as the fetchTutors cloud function returns it.
 */
data class Tutor(
        val id: Long,
        val name: String?,
        val title: String?,
        val location: String?,
        val hourlyRate: Int,
        val rating: Double,
        val imageUrl: String?,
        val website: String?,
        val subjects: List<Subject>?) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeString(title)
        dest.writeString(location)
        dest.writeInt(hourlyRate)
        dest.writeDouble(rating)
        dest.writeString(imageUrl)
        dest.writeString(website)
        // Subjects are written as a typed list, and createFromParcel reads them back with
        // Subject.CREATOR; a null list is written as null.
        dest.writeTypedList(subjects)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Tutor> = object : Parcelable.Creator<Tutor> {
            // The arguments follow the order of writeToParcel exactly; moving a field in one place
            // but not the other corrupts every later field.
            override fun createFromParcel(source: Parcel) = Tutor(source.readLong(), source.readString(),
                    source.readString(), source.readString(), source.readInt(), source.readDouble(),
                    source.readString(), source.readString(), source.createTypedArrayList(Subject.CREATOR))

            override fun newArray(size: Int) = arrayOfNulls<Tutor>(size)
        }

        /**
         * Missing numeric fields come back from Parse as 0, while strings and the subject list may
         * be null. Each subject map gives its title and description as nullable strings.
         */
        fun fromList(objects: List<ParseObject>): List<Tutor> = objects.map {
            Tutor(it.getLong("tutorId"), it.getString("name"), it.getString("title"), it.getString("location"),
                    it.getInt("hourlyRate"), it.getDouble("rating"), it.getString("imageUrl"), it.getString("website"),
                    it.getList<Map<String, Any?>>("subjects")?.map { subject ->
                        Subject(subject["title"] as String?, subject["description"] as String?)
                    })
        }
    }
}
