/*
 * Holds the consume-history reply, a list of trades that can be passed between screens as
 * Parcelables. A Parcel keeps no field names, so TradesBean's parcel constructor and writeToParcel
 * must list its seven fields in the same order and with the same types.
 */
package com.midero.homeschool.user.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * data of the consume-history request: the coin payments of the user.
 */
class ConsumeHistoryBean {
    var trades: ArrayList<TradesBean>? = null

    class TradesBean() : Parcelable {
        var payCoins: String? = null
        var content: String? = null
        var validTimeShowStr: String? = null
        // milliseconds
        var createdAt: Long = 0
        var tradeId: String? = null
        var fromPlatform: String? = null
        // 0 = paid from the coin balance
        var payMethod: Int = 0

        constructor(p: Parcel) : this() {
            // The read order is three strings, a long, two strings and an int, matching
            // writeToParcel. One read out of step shifts every later field.
            payCoins = p.readString(); content = p.readString(); validTimeShowStr = p.readString()
            createdAt = p.readLong(); tradeId = p.readString(); fromPlatform = p.readString(); payMethod = p.readInt()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(payCoins); dest.writeString(content); dest.writeString(validTimeShowStr)
            dest.writeLong(createdAt); dest.writeString(tradeId); dest.writeString(fromPlatform); dest.writeInt(payMethod)
        }

        override fun describeContents() = 0

        /**
         * Android looks up the field named CREATOR, and a companion object with that name appears
         * to Java as that static field.
         */
        companion object CREATOR : Parcelable.Creator<TradesBean> {
            override fun createFromParcel(source: Parcel) = TradesBean(source)
            override fun newArray(size: Int) = arrayOfNulls<TradesBean>(size)
        }
    }
}
