/*
 * Writes its two nullable strings to a parcel and reads them back in the same order.
 */
package com.cyriro.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A subject a tutor teaches.
 */
data class Subject(val title: String?, val description: String?) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(description)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Subject> = object : Parcelable.Creator<Subject> {
            // Reads must follow the write order, title then description, or the two fields swap.
            override fun createFromParcel(source: Parcel) = Subject(source.readString(), source.readString())
            override fun newArray(size: Int) = arrayOfNulls<Subject>(size)
        }
    }
}
