package com.midero.toolkit.thirdparty.fresco

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import com.facebook.drawee.view.SimpleDraweeView

/** A Fresco drawee that loads a URL or shows a drawable resource. */
class FrescoImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SimpleDraweeView(context, attrs) {

    fun setImage(url: String?) = setImageURI(url)

    fun setImage(@DrawableRes resId: Int) = setActualImageResource(resId)
}
