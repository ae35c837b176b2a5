package com.midero.homeschool.feedbackcenter.bean

import android.os.Parcel
import android.os.Parcelable
import com.midero.toolkit.util.GsonHelper
import com.midero.toolkit.util.toJsonString

/** The FAQ labels the server offers for one kind of item. */
class FAQLabelBean {
    var labels: List<LabelBean>? = null

    /**
     * One label: what the feedback form asks for (text, image, contact: shown when it exists, required when
     * require) and an optional help note with its page. Passed to the form as its JSON.
     */
    class LabelBean() : Parcelable {
        var id: String? = null
        var name: String? = null
        var inputText: Data? = null
        var inputImage: Data? = null
        var inputContact: Data? = null
        var inputAnnotation: Annotation? = null

        class Data {
            var exists: Boolean = false
            var require: Boolean = false
            var text: String? = null
        }

        class Annotation {
            var exists: Boolean = false
            var text: String? = null
            var url: String? = null
        }

        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(toJsonString())

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<LabelBean> {
            override fun createFromParcel(source: Parcel) = GsonHelper.fromJson(LabelBean::class.java, source.readString()) ?: LabelBean()

            override fun newArray(size: Int): Array<LabelBean?> = arrayOfNulls(size)
        }
    }
}
