/*
 * Takes the crop Mat that the camera model holds and turns it black-and-white with
 * CvHelper.threshold. It writes the crop and the black-and-white version as PNG files in the app's
 * wrong-topic folder and shows the black-and-white one. The two paths wait in the activity until
 * OK. done() then releases the shared Mat and hands the paths on, by event to a live save screen
 * or as JSON to a new one.
 */
package com.midero.homeschool.imageprocess.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.discovery.ui.activity.SaveWrongTopicActivity
import com.midero.homeschool.imageprocess.bean.ImgProcessorResult
import com.midero.homeschool.imageprocess.viewmodel.CameraViewModel
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.ClickBinder
import com.midero.toolkit.util.toJsonString
import com.qfleng.cvkit.CvHelper
import com.qfleng.cvkit.cv.Mat
import event.ImgProcessEvent
import java.io.File

/**
 * The last step of photographing a question: the crop is turned black-and-white, both images are kept as files,
 * and OK hands them on: as the answer picture to the save screen that asked for it (ImgProcessEvent), which it
 * brings back to the top, else to a new save screen.
 */
class ImageProcessorActivity : BaseActivity() {
    private var result: ImgProcessorResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setPageName(ImageProcessorActivity::class.simpleName)
        // When the starter passed no orientation, this falls back to the one the camera model
        // derives from the device's degrees.
        requestedOrientation = intent.getIntExtra("orientation", CameraViewModel.instance.orientation)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_processor)
        val crop = CameraViewModel.instance.sourceMat
        if (crop == null) {
            showToastText(this, "无效资源")
            finish()
            return
        }
        // Both files share one millisecond stamp, as ori_<stamp>.png and bw_<stamp>.png, so the
        // pair can be matched by name.
        val dir = File(filesDir, "wrong-topic").apply { mkdirs() }
        val stamp = System.currentTimeMillis()
        val bw = CvHelper.threshold(crop)
        val bwBitmap = toBitmap(bw)
        result = ImgProcessorResult().apply {
            oriCropImgUrl = save(toBitmap(crop), File(dir, "ori_$stamp.png"))
            bwImgUrl = save(bwBitmap, File(dir, "bw_$stamp.png"))
        }
        // The thresholded Mat is freed once its bitmap exists. The source crop stays with the
        // camera model until done() clears it.
        bw.release()
        findViewById<ImageView>(R.id.processedImageView).setImageBitmap(bwBitmap)
        ClickBinder.bind(findViewById(R.id.processorBackBtn)) { finish() }
        ClickBinder.bind(findViewById(R.id.processorOkBtn), 1000) { done() }
    }

    private fun toBitmap(mat: Mat) = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888).also { CvHelper.matToBitmap(mat, it) }

    private fun save(bitmap: Bitmap, file: File): String {
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    private fun done() {
        // Nothing is handed on without a result.
        val result = result ?: return
        // The shared Mat can be released here because both images are already saved as files.
        CameraViewModel.instance.clear()
        val page = SaveWrongTopicActivity.current?.get()
        // A save screen that is neither finishing nor destroyed gets the result by event.
        // Otherwise a new save screen is started with the result as JSON.
        if (page != null && !page.isFinishing && !page.isDestroyed) {
            EventBus.post(ImgProcessEvent(result))
            // Back to that screen: the answer's camera and crop screens above it close.
            startActivity(Intent(this, SaveWrongTopicActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        } else {
            SaveWrongTopicActivity.start(this, result.toJsonString())
        }
        // This screen closes in both branches, so it is not left under the save screen.
        finish()
    }

    companion object {
        /**
         * The orientation goes into the extras that onCreate reads.
         */
        fun start(activity: BaseActivity, orientation: Int) {
            ActivityNavigator.startActivity(activity, ImageProcessorActivity::class.java, Bundle().apply { putInt("orientation", orientation) })
        }
    }
}
