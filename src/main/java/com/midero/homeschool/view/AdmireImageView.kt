package com.midero.homeschool.view

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView

/** The app's image view: a Fresco drawee loading a URL, a Uri or a drawable resource. */
class AdmireImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SimpleDraweeView(context, attrs) {

    fun setImage(url: String?) {
        setImageURI(url)
    }

    /** autoPlayAnimation starts an animated image (GIF/WebP) once it is loaded. */
    @JvmOverloads
    fun setImage(uri: Uri?, autoPlayAnimation: Boolean = true) {
        controller = Fresco.newDraweeControllerBuilder()
            .setUri(uri)
            .setAutoPlayAnimations(autoPlayAnimation)
            .setOldController(controller)
            .build()
    }

    fun setImage(@DrawableRes resId: Int) {
        setActualImageResource(resId)
    }

    /** Clears the shown image. */
    fun reset() {
        controller = null
    }
}
