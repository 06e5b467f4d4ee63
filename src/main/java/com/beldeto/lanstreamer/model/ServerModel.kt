/*
 * Holds one server entry and implements Parcelable so it can be written to and rebuilt from a
 * Parcel.
 */
package com.beldeto.lanstreamer.model

import android.os.Parcel
import android.os.Parcelable

data class ServerModel (
    var id : String? = null,
    val name: String? = null,
    val url: String? = null,
    val type: String? = null,
    val approve : Boolean? = false,
    val time : Long? = 0,

    ):Parcelable {

    /**
     * Fields are read in the order writeToParcel writes them; time is never written, so a copy
     * read back always has time 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as Boolean?) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(url)
        parcel.writeString(type)
        parcel.writeValue(approve)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ServerModel> {
        override fun createFromParcel(parcel: Parcel): ServerModel {
            return ServerModel(parcel)
        }

        override fun newArray(size: Int): Array<ServerModel?> {
            return arrayOfNulls(size)
        }
    }
}
