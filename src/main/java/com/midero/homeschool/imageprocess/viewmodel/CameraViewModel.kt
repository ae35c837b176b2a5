package com.midero.homeschool.imageprocess.viewmodel

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.camera.view.PreviewView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midero.homeschool.R
import com.midero.homeschool.imageprocess.ui.activity.CameraActivity
import com.midero.homeschool.imageprocess.ui.activity.ImageCropActivity
import com.midero.homeschool.util.showToastText
import com.qfleng.cvkit.CvHelper
import com.qfleng.cvkit.cv.Mat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * State of the photo-a-question flow shared by its screens: the device orientation while shooting
 * and the picture (as a Mat) handed on to the crop screen.
 */
class CameraViewModel : ViewModel() {

    /** Device orientation in degrees (0/90/180/270) as reported while shooting. */
    class OrientationHolder {
        @Volatile
        var degrees: Int = 0
            private set

        fun update(degrees: Int) {
            this.degrees = degrees
        }
    }

    /** The screen orientation the next screens use: landscape when the device was held sideways. */
    val orientation: Int
        get() = when (orientationHolder.degrees) {
            90, 270 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

    var sourceMat: Mat? = null
        private set

    init {
        instance = this
    }

    /** The current frame of the preview; with no frame yet nothing is taken. */
    fun takePicture(activity: CameraActivity, previewView: PreviewView) {
        val bitmap = previewView.bitmap
        if (bitmap == null) {
            showToastText(activity, activity.getString(R.string.camera_no_frame_str))
            return
        }
        openCrop(activity, bitmap)
    }

    /** A picture picked from the gallery: decoded off the main thread, then cropped. */
    fun processImage(activity: CameraActivity, file: File) {
        viewModelScope.launch(Dispatchers.Main) {
            val bitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.absolutePath) }
            if (bitmap == null) {
                showToastText(activity, activity.getString(R.string.image_read_fail_str))
                return@launch
            }
            openCrop(activity, bitmap)
        }
    }

    fun updateMat(mat: Mat) {
        if (sourceMat !== mat) sourceMat?.release()
        sourceMat = mat
    }

    fun clear() {
        sourceMat?.release()
        sourceMat = null
    }

    override fun onCleared() {
        super.onCleared()
        if (instance === this) clear()
    }

    private fun openCrop(activity: CameraActivity, bitmap: Bitmap) {
        val mat = Mat()
        CvHelper.bitmapToMat(bitmap, mat)
        updateMat(mat)
        // The crop screen reads sourceMat from CameraViewModel.instance.
        ImageCropActivity.start(activity)
    }

    companion object {
        private val orientationHolder = OrientationHolder()

        /** The model of the running photo flow (the last one created). */
        lateinit var instance: CameraViewModel
            private set

        fun orientation(): OrientationHolder = orientationHolder
    }
}
