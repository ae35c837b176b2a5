/*
 * Runs a back-camera preview screen with CameraX and wires its capture, gallery and torch buttons
 * to CameraViewModel. onCreate checks camera permission and either starts the camera or asks for
 * it, after which onRequestPermissionsResult resumes the start or closes the screen. Starting
 * posts work to the preview view, binds the capture button, then waits on the camera provider
 * future and binds a Preview use case to this activity's lifecycle, keeping the returned Camera
 * for the torch button. An orientation observer feeds the view model and turns the button icons to
 * follow the device.
 */
package com.midero.homeschool.imageprocess.ui.activity

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.Display
import android.view.View
import android.widget.ImageView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.common.util.concurrent.ListenableFuture
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.PermissionHelper
import com.midero.homeschool.R
import com.midero.homeschool.imageprocess.ui.view.CameraReferLineView
import com.midero.homeschool.imageprocess.viewmodel.CameraViewModel
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.FileManagerHelper
import com.midero.homeschool.util.StatusBarHelper
import com.midero.homeschool.util.sensor.OrientationHelper
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.ClickBinder
import com.midero.toolkit.util.dpToPxFloat
import com.qfleng.cvkit.CvHelper
import java.io.File

class CameraActivity : BaseActivity() {
    /**
     * ViewModelProvider(this) scopes the view model to this activity, so it outlives configuration
     * changes.
     */
    val viewModel: CameraViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProvider(this).get(CameraViewModel::class.java)
    }
    val fileManagerHelper = FileManagerHelper()

    /**
     * Read fresh on each access, so values follow the current display and rotation.
     */
    val displayMetrics: DisplayMetrics
        get() {
            return resources.displayMetrics
        }

    val defaultDisplay: Display
        get() {
            return windowManager.defaultDisplay
        }

    /**
     * Set only by a successful bindUseCases; while null the torch button does nothing.
     */
    var camera: Camera? = null
    @Volatile
    var torchEnabled: Boolean = false

    /**
     *  是否有相机访问权限
     */
    private fun hasCameraPermission(): Boolean {
        // Before API 23 permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        return PermissionHelper.hasPermission(this, Manifest.permission.CAMERA)
    }

    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        ClickBinder.bind(findViewById<ImageView>(R.id.toGallery)) {
            // The same request code 10049 is filtered out in onRequestPermissionsResult.
            fileManagerHelper.selectImage(this, 10049) { _, filePath ->
                viewModel.processImage(this, File(filePath))
            }
        }

        findViewById<ImageView>(R.id.openLight).setOnClickListener { v ->
            synchronized(torchEnabled) {
                camera?.let {
                    // The flag flips only when the camera has a flash unit, then the new value is
                    // sent to the camera control.
                    if (it.cameraInfo.hasFlashUnit()) {
                        torchEnabled = !torchEnabled
                        camera!!.cameraControl.enableTorch(torchEnabled)
                    }
                }
            }
        }

        findViewById<CameraReferLineView>(R.id.cameraReferLineView)
            .setBottomBoardHeight(dpToPxFloat(this, 130f))
        // Reference lines start unrotated; updateViewRotation changes this later.
        findViewById<CameraReferLineView>(R.id.cameraReferLineView).setRotation(0)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results with code 10049 stop here; any other code is treated as the camera request, so a
        // missing permission shows a toast and finishes the activity.
        if (10049 == requestCode) return
        if (PermissionHelper.hasPermission(this, Manifest.permission.CAMERA)) {
            startCameraWhenReady()
        } else {
            showToastText(this, "无权限访问相机")
            finish()
        }

    }

    fun startCameraWhenReady() {
        // Posting through the preview view queues startCamera on the UI thread behind the pending
        // layout work.
        findViewById<PreviewView>(R.id.cameraTextureView).post {
            startCamera()
        }
    }

    private fun startCamera() {
        ClickBinder.bind(findViewById<ImageView>(R.id.btnTakePicture), 500L) {
            viewModel.takePicture(this@CameraActivity, findViewById(R.id.cameraTextureView))
        }

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this@CameraActivity)
        // The listener runs on the main executor, where bindToLifecycle is called, and by then the
        // future is complete, so get() in bindUseCases returns without waiting.
        cameraProviderFuture.addListener(
            { bindUseCases(cameraProviderFuture, this@CameraActivity) }, ContextCompat.getMainExecutor(
                this@CameraActivity
            )
        )
    }

    private fun bindUseCases(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>, activity: CameraActivity) {
        val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
        // The target resolution is the screen size in pixels, and the rotation is the display's
        // rotation at bind time.
        val preview: Preview =
            Preview.Builder()
                .setTargetResolution(
                    Size(
                        activity.displayMetrics.widthPixels,
                        activity.displayMetrics.heightPixels
                    )
                )
                .setTargetRotation(activity.defaultDisplay.rotation)
                .build()

        preview.setSurfaceProvider(activity.findViewById<PreviewView>(R.id.cameraTextureView).surfaceProvider)
        try {
            // Clearing earlier bindings keeps a repeated start from binding the preview twice; the
            // preview then starts and stops with this activity's lifecycle.
            cameraProvider.unbindAll()
            activity.camera = cameraProvider.bindToLifecycle(
                activity,
                CameraSelector.DEFAULT_BACK_CAMERA, preview
            )
        } catch (exc: Exception) {
            // On failure only a log entry is written and camera stays null.
            Log.e("CameraActivity", "Use case binding failed", exc)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding lets the selectImage callback receive the chosen file.
        fileManagerHelper.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setPageName(CameraActivity::class.simpleName)
        StatusBarHelper.setup(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        Log.e("", "OpenCv:" + CvHelper.openCvVersion())

        if (hasCameraPermission()) {
            startCameraWhenReady()
        } else {
            // The answer arrives in onRequestPermissionsResult.
            PermissionHelper.requestPermission(this, Manifest.permission.CAMERA)
        }

        // Each orientation goes to the shared CameraViewModel.orientation() right away, while the
        // view changes are posted through uiHandler.
        lifecycle.addObserver(OrientationHelper(this) { orientation ->
            CameraViewModel.orientation().update(orientation)
            uiHandler().post {
                updateViewRotation(orientation)
            }

        })
    }

    fun updateViewRotation(orientation: Int) {
        // Icons turn against the device: 90 maps to 270 and 270 to 90, keeping them upright; any
        // other value leaves the icons as they are but still reaches the reference lines.
        when (orientation) {
            0 -> {
                findViewById<ImageView>(R.id.btnTakePicture).rotation = 0f
                findViewById<ImageView>(R.id.toGallery).rotation = 0f
                findViewById<ImageView>(R.id.openLight).rotation = 0f
            }

            90 -> {
                findViewById<ImageView>(R.id.btnTakePicture).rotation = 270f
                findViewById<ImageView>(R.id.toGallery).rotation = 270f
                findViewById<ImageView>(R.id.openLight).rotation = 270f
            }

            270 -> {
                findViewById<ImageView>(R.id.btnTakePicture).rotation = 90f
                findViewById<ImageView>(R.id.toGallery).rotation = 90f
                findViewById<ImageView>(R.id.openLight).rotation = 90f
            }
        }
        findViewById<CameraReferLineView>(R.id.cameraReferLineView).setRotation(orientation)
    }

    companion object {
        /**
         * Opens the screen with an empty bundle.
         */
        fun launch(activity: BaseActivity) {
            val bundle = Bundle()
            ActivityNavigator.startActivity(activity, CameraActivity::class.java, bundle)
        }
    }
}
