package com.midero.homeschool.feedbackcenter.bean

import android.os.Parcel
import android.os.Parcelable
import com.midero.toolkit.util.GsonHelper
import com.midero.toolkit.util.toJsonString

/**
 * What a feedback is about: the input type (3 = micro-lesson video), the product and sales pack, whether the item
 * was playable (showType 1) or locked (0), the item's name, and the topic it belongs to with any extra metadata.
 * Passed between the feedback screens as its JSON.
 */
class FAQPreBean() : Parcelable {
    var inputType: Int = 0
    var productId: String? = null
    var productName: String? = null
    var salesPackType: String? = null
    var showType: Int = 0
    var cellName: String? = null
    var topicId: String? = null
    var topicNumber: String? = null
    var metadata: Any? = null

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(toJsonString())

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<FAQPreBean> {
        override fun createFromParcel(source: Parcel) = GsonHelper.fromJson(FAQPreBean::class.java, source.readString()) ?: FAQPreBean()

        override fun newArray(size: Int): Array<FAQPreBean?> = arrayOfNulls(size)
    }
}
