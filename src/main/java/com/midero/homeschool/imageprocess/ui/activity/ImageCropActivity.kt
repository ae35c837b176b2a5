/*
 * Shows the camera's source image for cropping, lets the user rotate it in 90-degree steps, and
 * passes the chosen region on to the next processing screen. onCreate picks the portrait or
 * landscape layout from the shared CameraViewModel's orientation and closes the screen if there is
 * no source Mat. Once layout completes, applyRotation renders a rotated copy of the source into a
 * bitmap shown by imageView. The crop button maps the view-space crop rectangle back into that
 * copy's pixels, stores the sub-Mat in the view model and starts ImageProcessorActivity.
 * processedMat and croppedBitmap are owned here and freed in onDestroy.
 */
package com.midero.homeschool.imageprocess.ui.activity

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.imageprocess.ui.MatrixInfo
import com.midero.homeschool.imageprocess.ui.view.BlackBoardDrawable
import com.midero.homeschool.imageprocess.ui.view.CropImageView
import com.midero.homeschool.imageprocess.viewmodel.CameraViewModel
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.StatusBarHelper
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.ClickBinder
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.util.dpToPxFloat
import com.midero.toolkit.view.RectangleDrawable
import com.qfleng.cvkit.CvHelper
import com.qfleng.cvkit.cv.Mat
import geometry.Region
import kotlinx.android.synthetic.main.activity_image_crop.*

class ImageCropActivity : BaseActivity() {
    companion object {
        fun start(activity: BaseActivity) {
            val bundle = Bundle()
            ActivityNavigator.startActivity(activity, ImageCropActivity::class.java, bundle)
        }
    }

    // Screens share one CameraViewModel instance, so sourceMat and orientation set before this
    // screen opens are read here.
    val viewModel = CameraViewModel.instance
    // Stays null until the first applyRotation, and cropping then falls back to the untouched
    // sourceMat.
    var processedMat: Mat? = null
    var croppedBitmap: Bitmap? = null
    // Absolute angle in degrees applied to the source, cycling 0, 90, 180, 270.
    var rotation: Int = 0
    override fun onCreate(bundle: Bundle?) {
        setPageName(ImageCropActivity::class.simpleName)
        // Set before setContentView so the layout picked below matches the orientation the window
        // is asked for.
        requestedOrientation = viewModel.orientation
        StatusBarHelper.setup(this)
        super.onCreate(bundle)
        when (viewModel.orientation) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                setContentView(R.layout.activity_image_crop)
                blackBoardLayout.background = BlackBoardDrawable(this, dpToPxFloat(this, 130f))
            }
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE -> {
                setContentView(R.layout.activity_image_crop_landscape)
                // Angle 90 makes the board run along the right edge, matching the landscape
                // layout.
                blackBoardLayout.background = BlackBoardDrawable(this, dpToPxFloat(this, 130f), 90)
            }
            else -> {}
        }
        if (viewModel.sourceMat == null) {
            showToastText(this, "无效资源")
            finish()
            return
        }
        RectangleDrawable.applyTo(
            saveHintTv,
            intArrayOf(
                resources.getColor(R.color.colorAccent)
            )
            , dpToPx(this, 4f)
        )
        RectangleDrawable.applyTo(
            backPreStep,
            intArrayOf(
                Color.WHITE
            ), dpToPx(this, 180f)
        )
        bottomBarLayout.setBackgroundColor(BlackBoardDrawable.boardColor)
        // The bar's view alpha is 210/255, about 0.82, the same alpha as the board colour.
        bottomBarLayout.alpha = Color.alpha(BlackBoardDrawable.boardColor) / 255.toFloat()
        imageView.setStatusChangeListener(object : CropImageView.StatusChangeListener {
            override fun onStatusChanged() {
                // The next button is enabled only while the crop view reports a valid crop.
                toNextStep.isEnabled = imageView.isCropValid()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the native Mat and the bitmap pixels; nulling both keeps later code from touching
        // released objects.
        processedMat?.release()
        processedMat = null
        croppedBitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
        }
        croppedBitmap = null
    }

    private val bitmapLock = Object()
    // Always rotates the original source, never the previous result, so the angle is absolute: a
    // third tap passes 270 to the source rather than 90 to a copy already turned 180. The bitmap
    // takes cols by rows from the rotated Mat, so a 4000x3000 source gives a 3000x4000 bitmap at
    // 90.
    private fun applyRotation(mat: Mat, angle: Int) {
        synchronized(bitmapLock) {
            // The old rotated Mat is released before being replaced, so only one copy is held at a
            // time.
            processedMat?.release()
            processedMat = CvHelper.rotate(mat, angle)
            processedMat?.let { pm ->
                croppedBitmap?.let {
                    if (!it.isRecycled) it.recycle()
                }
                croppedBitmap =
                    Bitmap.createBitmap(pm.cols(), pm.rows(), Bitmap.Config.ARGB_8888)
                CvHelper.matToBitmap(pm, croppedBitmap!!)
                imageView.setBitmap(croppedBitmap)
            }
        }

    }

    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        applyRotation(viewModel.sourceMat!!, 0)
        flipImageBtn.setOnClickListener {
            // Wraps at a full turn: 270 + 90 = 360 resets to 0.
            rotation += 90
            if (rotation >= 360) {
                rotation = 0
            }
            applyRotation(viewModel.sourceMat!!, rotation)
        }
        ClickBinder.bind(backPreStep, 1000) {
            // Going back clears the shared view model before closing.
            CameraViewModel.instance.clear()
            finish()
        }
        ClickBinder.bind(toNextStep, 1000) {
            try {
                // With no crop rectangle the click does nothing.
                val cropRect: RectF = imageView.getCropRect() ?: return@bind
                val info = MatrixInfo.of(imageView.displayBitmapMatrix)
                val processedMat = processedMat ?: viewModel.sourceMat!!
                // The display matrix maps bitmap pixels to view points as pixel * scale + offset,
                // so this inverts it. Example: left 150, offsetX 50, scaleX 0.5 gives pixel 200; a
                // width of 300 gives 600 pixels. toInt truncates toward zero.
                val cropRegion = Region(
                    ((cropRect.left - info.offsetX()) / info.scaleX()).toInt(),
                    ((cropRect.top - info.offsetY()) / info.scaleY()).toInt(),
                    ((cropRect.width()) / info.scaleX()).toInt(),
                    ((cropRect.height()) / info.scaleY()).toInt()
                )
                // Any exception from the mapping or from building the sub-Mat ends in the toast,
                // and the screen stays open.
                val cropMat = Mat(processedMat, cropRegion)
                CameraViewModel.instance.updateMat(cropMat)
                ImageProcessorActivity.start(this@ImageCropActivity, viewModel.orientation)
            } catch (e: Exception) {
                showToastText(this, "Crop exception !")
            }
        }
    }
}
