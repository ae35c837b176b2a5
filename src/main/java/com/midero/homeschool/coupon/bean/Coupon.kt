/*
 * Holds the usable and expired coupon lists of a response, mapped from JSON keys by Gson's
 * @SerializedName, and carries them between screens as a Parcelable. Coupon writes effective and
 * then expired as typed lists, and its Parcel constructor reads them back in that order through
 * CouponInfo.CREATOR. CouponInfo writes its fields in a fixed order that its own constructor reads
 * identically, so any new field must be added at the same position in both. The size helpers treat
 * a null list as empty.
 */
package com.midero.homeschool.coupon.bean

import android.os.Parcel
import android.os.Parcelable
import annotations.Exclude
import com.google.gson.annotations.SerializedName

class Coupon():Parcelable{

    @SerializedName("effective")
    var effective: ArrayList<CouponInfo>? = null

    @SerializedName("expired")
    var expired: ArrayList<CouponInfo>? = null

    /**
     * Callers rely on this returning 0 for null before they use effective!!.
     */
    fun effectiveSize(): Int {
        return effective?.size ?: 0
    }

    fun expireSize(): Int {
        return expired?.size ?: 0
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A null list is written with a -1 length and read back as null, so null survives the round
     * trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(effective)
        dest.writeTypedList(expired)
    }

    class CouponInfo(): Parcelable{

        @SerializedName("id")
        var id: Int = 0//优惠劵id

        @SerializedName("card_title")
        var cardTitle: String? = null//优惠劵名称

        @SerializedName("card_type")
        var cardType: Int = 0//折扣类型 1.普通折扣 2.现金劵 3.满减券 4.免单劵

        @SerializedName("card_use_scope")
        var cardUseScope: String? = null//适用范围

        @SerializedName("expire_date")
        var expireDate: String? = null//过期时间

        @SerializedName("card_least_cost")
        var cardLeastCost: String? = null//最低消费额度

        @SerializedName("theme")
        var theme: String? = null

        @SerializedName("deprecated")
        var deprecated: String? = null

        @SerializedName("card_value")
        var cardValue: String? = null//优惠折扣额度

        /**
         * Has no JSON key but is still parceled, as the final byte, so the selection survives
         * passing through an Intent.
         */
        @field:Exclude
        var isSelected: Boolean = false

        @SerializedName("unit")
        var unit: String? = null//折扣单位

        /**
         * Compares by id alone. For example, two items with id 5 but different titles are equal,
         * which affects contains and indexOf on these lists.
         */
        override fun equals(other: Any?): Boolean {
            return if (other is CouponInfo) {
                other.id == id
            } else super.equals(other)
        }

        override fun describeContents(): Int {
            return 0
        }
        companion object {
            /**
             * These mirror the cardType values 1 to 4 listed beside that field.
             */
            const val COUPON_TYPE_1 = 1
            const val COUPON_TYPE_2 = 2
            const val COUPON_TYPE_3 = 3
            const val COUPON_TYPE_4 = 4

            @JvmField
            val CREATOR: Parcelable.Creator<CouponInfo> = object : Parcelable.Creator<CouponInfo> {
                override fun createFromParcel(source: Parcel): CouponInfo {
                    return CouponInfo(source)
                }

                override fun newArray(size: Int): Array<CouponInfo?> {
                    return arrayOfNulls(size)
                }
            }
        }
        /**
         * The write order must match the Parcel constructor below field for field, or every later
         * field is read from the wrong slot.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(id)
            dest.writeString(cardTitle)
            dest.writeInt(cardType)
            dest.writeString(cardUseScope)
            dest.writeString(expireDate)
            dest.writeString(cardLeastCost)
            dest.writeString(theme)
            dest.writeString(deprecated)
            dest.writeString(cardValue)
            dest.writeString(unit)
            // The Boolean is stored as 1 or 0 and read back as true for any non-zero byte.
            dest.writeByte((if (isSelected) 1 else 0).toByte())
        }

        protected constructor(`in`: Parcel) : this() {
            this.id = `in`.readInt()
            this.cardTitle = `in`.readString()
            this.cardType = `in`.readInt()
            this.cardUseScope = `in`.readString()
            this.expireDate = `in`.readString()
            this.cardLeastCost = `in`.readString()
            this.theme = `in`.readString()
            this.deprecated = `in`.readString()
            this.cardValue = `in`.readString()
            this.unit = `in`.readString()
            this.isSelected = `in`.readByte() != 0.toByte()
        }
    }


    /**
     * Reads in the same order as writeToParcel: effective first, then expired.
     */
    protected constructor(`in`: Parcel) : this() {
        this.effective = `in`.createTypedArrayList(CouponInfo.CREATOR)
        this.expired = `in`.createTypedArrayList(CouponInfo.CREATOR)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Coupon> = object : Parcelable.Creator<Coupon> {
            override fun createFromParcel(source: Parcel): Coupon {
                return Coupon(source)
            }

            override fun newArray(size: Int): Array<Coupon?> {
                return arrayOfNulls(size)
            }
        }
    }
}
