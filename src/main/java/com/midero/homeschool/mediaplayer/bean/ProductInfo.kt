/*
 * Holds one product's data, filled by Gson from JSON whose keys are set by the SerializedName
 * tags, and passed between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must visit the fields in the same order, since a Parcel stores values by position,
 * not by name. CREATOR rebuilds objects through that constructor.
 */
package com.midero.homeschool.mediaplayer.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

class ProductInfo() : Parcelable {
    @SerializedName("product_id")
    var productId: String? = null

    @SerializedName("cover_url")
    var coverUrl: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("total")
    var total = 0

    @SerializedName("duration")
    var duration: Long = 0

    @SerializedName("is_online")
    var isOnline = false

    @SerializedName("is_purchased")
    var isPurchased = false

    @SerializedName("version")
    var version = 0

    @SerializedName("salePackType")
    var saleType = 0

    @SerializedName("salePackContentType")
    var salePackContentType = 0

    @SerializedName("salePackId")
    var salePackId: String? = null

    @SerializedName("salePackName")
    var salePackName: String? = null

    @SerializedName("categoryType")
    var categoryType = 0

    /**
     * A new field must be added at the same point here and in the Parcel constructor, or every
     * later read picks up the wrong value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(productId)
        dest.writeString(coverUrl)
        dest.writeString(title)
        dest.writeInt(total)
        dest.writeLong(duration)
        // Each Boolean is written as one byte, 1 for true and 0 for false.
        dest.writeByte((if (isOnline) 1 else 0).toByte())
        dest.writeByte((if (isPurchased) 1 else 0).toByte())
        dest.writeInt(version)
        dest.writeInt(saleType)
        dest.writeInt(salePackContentType)
        dest.writeString(salePackId)
        dest.writeString(salePackName)
        dest.writeInt(categoryType)
    }

    override fun describeContents(): Int {
        return 0
    }

    protected constructor(`in`: Parcel) : this() {
        productId = `in`.readString()
        coverUrl = `in`.readString()
        title = `in`.readString()
        total = `in`.readInt()
        duration = `in`.readLong()
        // Any nonzero byte reads as true, which matches the 1 written above.
        isOnline = `in`.readByte().toInt() != 0
        isPurchased = `in`.readByte().toInt() != 0
        version = `in`.readInt()
        saleType = `in`.readInt()
        salePackContentType = `in`.readInt()
        salePackId = `in`.readString()
        salePackName = `in`.readString()
        categoryType = `in`.readInt()
    }

    /**
     * The companion is named CREATOR because Android looks up a static field with that name to
     * rebuild Parcelables.
     */
    companion object CREATOR : Parcelable.Creator<ProductInfo> {
        /**
         * Parses a JSON array into a list of ProductInfo.
         */
        @Suppress("UNCHECKED_CAST")
        fun arrayProductInfoFromData(jsonString: String): List<ProductInfo> {
            // The TypeToken subclass keeps the generic element type, which Gson needs in order to
            // build ProductInfo objects rather than maps.
            val listType =
                object : TypeToken<ArrayList<ProductInfo?>?>() {}.type
            return Gson().fromJson(jsonString, listType) as List<ProductInfo>
        }

        override fun createFromParcel(source: Parcel): ProductInfo {
            return ProductInfo(source)
        }

        /**
         * Returns an array of nulls of the requested size, which the Parcel framework then fills
         * in.
         */
        override fun newArray(size: Int): Array<ProductInfo?> {
            return arrayOfNulls(size)
        }
    }
}
