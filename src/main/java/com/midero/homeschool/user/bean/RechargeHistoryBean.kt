/*
 * Holds the recharge-history reply, a list of orders that can go through a Parcel. Order's eight
 * fields are written and read back by position, so its parcel constructor and writeToParcel must
 * keep the same sequence.
 */
package com.midero.homeschool.user.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * data of the recharge-history request: the orders of the user.
 */
class RechargeHistoryBean {
    var orders: ArrayList<Order>? = null

    class Order() : Parcelable {
        var payMoney: String? = null
        var content: String? = null
        // milliseconds
        var createdAt: Long = 0
        var uuid: String? = null
        var fromPlatform: String? = null
        var totalAmount: Int = 0
        var paymentSpText: String? = null
        // 3 = H5 order
        var type: Int = 0

        constructor(p: Parcel) : this() {
            // The expected sequence is string, string, long, string, string, int, string, int. A
            // new field has to be added at the same place in both methods.
            payMoney = p.readString(); content = p.readString(); createdAt = p.readLong(); uuid = p.readString()
            fromPlatform = p.readString(); totalAmount = p.readInt(); paymentSpText = p.readString(); type = p.readInt()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(payMoney); dest.writeString(content); dest.writeLong(createdAt); dest.writeString(uuid)
            dest.writeString(fromPlatform); dest.writeInt(totalAmount); dest.writeString(paymentSpText); dest.writeInt(type)
        }

        override fun describeContents() = 0

        /**
         * newArray returns an array of the requested size filled with null.
         */
        companion object CREATOR : Parcelable.Creator<Order> {
            override fun createFromParcel(source: Parcel) = Order(source)
            override fun newArray(size: Int) = arrayOfNulls<Order>(size)
        }
    }
}
