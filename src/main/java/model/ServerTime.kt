/*
 * Holds thirteen time and time-zone fields and carries them between Android components as a
 * Parcelable. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them, and CREATOR rebuilds instances through that constructor.
 */
package model

import android.os.Parcel
import android.os.Parcelable

class ServerTime() : Parcelable {

    /**
     * Strings start empty, but a string read back from a Parcel may be null, so they stay
     * nullable.
     */
    var abbreviation: String? = ""
    var client_ip: String? = ""
    var datetime: String? = ""
    var day_of_week: Int = 0
    var day_of_year: Int = 0
    var dst: Boolean = false
    var dst_offset: Int = 0
    var raw_offset: Int = 0
    var timezone: String? = ""
    var unixtime: Long = 0L
    var utc_datetime: String? = ""
    var utc_offset: String? = ""
    var week_number: Int = 0

    /**
     * Adding, removing or reordering a field means changing this and writeToParcel together, or
     * every later value is read from the wrong bytes.
     */
    constructor(parcel: Parcel) : this() {
        abbreviation = parcel.readString()
        client_ip = parcel.readString()
        datetime = parcel.readString()
        day_of_week = parcel.readInt()
        day_of_year = parcel.readInt()
        // dst travels as a byte written as 1 or 0; any nonzero byte reads back as true.
        dst = parcel.readByte() != 0.toByte()
        dst_offset = parcel.readInt()
        raw_offset = parcel.readInt()
        timezone = parcel.readString()
        unixtime = parcel.readLong()
        utc_datetime = parcel.readString()
        utc_offset = parcel.readString()
        week_number = parcel.readInt()
    }


    override fun toString(): String {
        return "ServerTime(" +
                "abbreviation=$abbreviation, client_ip=$client_ip," +
                " datetime=$datetime, day_of_week=$day_of_week," +
                " day_of_year=$day_of_year, dst=$dst, dst_offset=$dst_offset, raw_offset=$raw_offset," +
                " timezone=$timezone, unixtime=$unixtime, utc_datetime=$utc_datetime, utc_offset=$utc_offset," +
                " week_number=$week_number" +
                ")"
    }

    /**
     * Zero: the object holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, p1: Int) {

        parcel.run {
            writeString(abbreviation)
            writeString(client_ip)
            writeString(datetime)
            writeInt(day_of_week)
            writeInt(day_of_year)
            writeByte(if (dst) 1 else 0)
            writeInt(dst_offset)
            writeInt(raw_offset)
            writeString(timezone)
            writeLong(unixtime)
            writeString(utc_datetime)
            writeString(utc_offset)
            writeInt(week_number)
        }


    }

    class ServerTimeCreator : Parcelable.Creator<ServerTime> {
        override fun createFromParcel(parcel: Parcel): ServerTime {
            return ServerTime(parcel)
        }

        override fun newArray(size: Int): Array<ServerTime?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR = ServerTimeCreator()
    }

}
