/*
 * Builds a developer test screen of buttons, each of which starts one independent demo: dialogs,
 * RxJava background work, a serial two-file download queue, GPS location, image preview and
 * picking, a Lottie wait dialog, and coroutine ordering. onCreate builds a RelativeLayout root
 * holding a wrapping FlexboxLayout and a 150 dp rotating drawable view, then registers every
 * button through addButton. The demos share little state: fileManagerHelper needs onActivityResult
 * to pass it the pick results, the wait/notify demo uses the lock monitor, and viewModel is
 * created lazily for the coroutine demo. flexboxLayout must be assigned in onCreate before any
 * addButton call.
 */
package com.midero.homeschool.main.ui.activity

import android.animation.Animator
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import animation.SimpleAnimatorListener

import com.google.android.flexbox.AlignContent
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.liulishuo.okdownload.DownloadContext
import com.liulishuo.okdownload.DownloadContextListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener3
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.imageprocess.ui.activity.CameraActivity
import com.midero.homeschool.main.bean.NewWordPreviewCount
import com.midero.homeschool.main.ui.fragment.DateSelectDialogFragment
import com.midero.homeschool.main.ui.fragment.PrintDialogFragment
import com.midero.homeschool.main.ui.view.RbSettingWaitDialog
import com.midero.homeschool.picturepreview.activity.PicturePreviewActivity
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.system.SystemConst
import com.midero.homeschool.thirdparty.amap.AmapHelper
import com.midero.homeschool.user.ui.fragment.RedEnvelopeFragment
import com.midero.homeschool.util.FileManagerHelper
import com.midero.homeschool.util.LogUtil
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.thirdparty.reactivex.RxHelper
import com.midero.toolkit.thirdparty.reactivex.RxObserver
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.util.coroutine.CoroutineHelper
import com.qfleng.cvkit.CvHelper
import com.qfleng.cryptokit.CryptoHelper

import drawable.RotateBitmapDrawable

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExperimentActivity : BaseActivity() {

    /**
     * Image picking starts here in pickImage, but the picked result only reaches this helper
     * through the forwarding in onActivityResult.
     */
    val fileManagerHelper = FileManagerHelper()
    /**
     * Assigned in onCreate before the first addButton call; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var flexboxLayout: FlexboxLayout
    lateinit var rootView: RelativeLayout

    /**
     * Each button gets wrap-content width and a fixed 45 dp height, so the wrapping flexbox lays
     * them out left to right in rows of equal height.
     */
    private fun addButton(name: String, onClickListener: View.OnClickListener) {
        val button = Button(this)
        button.text = name
        button.setTextColor(resources.getColor(R.color.black))
        button.setOnClickListener(onClickListener)
        val params = FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, dpToPx(45f))
        flexboxLayout.addView(button, params)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun showDateSelectDialog(activity: ExperimentActivity, view: View) {
        val fragment = DateSelectDialogFragment()
        // The listener receives the range as two Long values and shows them joined by "----", for
        // example "100----200".
        fragment.listener = (object : DateSelectDialogFragment.DateRangeListener {
            override fun onRangeSelected(startAt: Long, endAt: Long) {
                showToastText(activity, "$startAt----$endAt")
            }
        })
        fragment.show(supportFragmentManager, "")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun runWaitNotifyDemo(activity: ExperimentActivity, view: View) {
        // The block's returned string reaches showRxResult through the observer's next callback,
        // which shows it as a toast.
        RxHelper.execute({
            val tName = Thread.currentThread().name
            println("$tName--0")
            // second thread wakes up the waiting Rx thread
            var notified = false
            // notify must be called while holding lock's monitor, or it throws
            // IllegalMonitorStateException; that is why the whole body of thread2 runs inside
            // synchronized.
            Thread {
                println("thread2--0")
                synchronized(lock) {
                    println("thread2--1")
                    Thread.sleep(2000)
                    try {
                        // The flag is set under the same monitor the waiter reads it under, so the
                        // waiting loop sees it whichever thread gets the lock first.
                        notified = true
                        lock.notify()
                        println("notify")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    println("thread2--2")
                }
            }.start()
            println("$tName--1")
            // If this thread takes the lock first, thread2 waits about 2000 ms here, then sleeps
            // its own 2000 ms before notifying, so the demo takes roughly 4 s.
            synchronized(lock) {
                try {
                    Thread.sleep(2000)
                    println("Rx sleep end")
                    println("start wait----")
                    // wait() releases the monitor on lock, so thread2 can enter its synchronized
                    // block while this thread is waiting; sleep() above holds the monitor, so
                    // thread2 stays blocked for those 2000 ms. Thread2 may also have gone first, its
                    // notify then already given, and there is no wait.
                    while (!notified) lock.wait()
                    println("end wait----")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            println("$tName--2")
            "$tName --> 执行完成"
        }, RxObserver(
            next = {
                showRxResult(activity, it)
            }
        ))
    }

    private fun showRxResult(activity: ExperimentActivity, msg: String) {
        showToastText(activity, msg)
    }

    /**
     * This is the shared monitor for runWaitNotifyDemo; both threads synchronize on this one
     * instance.
     */
    val lock = Object()

    @Suppress("UNUSED_PARAMETER")
    private fun openH5Test(activity: ExperimentActivity, view: View) {
        WebViewActivity.startWithUrl(activity, AppConfig.labHost)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun unzipH5Resources(activity: ExperimentActivity, view: View) {
        // The unzip time is measured in milliseconds and divided by 1000.0F, so 1530 ms shows as
        // "1.53 S".
        RxHelper.execute({
            val beginTime = System.currentTimeMillis()
            CryptoHelper.unZip(assets, "H5StaticRes.zip", SystemConst.getH5StaticResDir())
            val endTime = System.currentTimeMillis()
            showToastText(activity, "解压时间：${(endTime - beginTime) / 1000.0F} S")
        }, RxObserver(
            next = {
                onRxNext(it)
            }
        ))
    }

    private fun onRxNext(it: Unit) {
    }

    private fun downloadZipFiles(view: View) {
        // Both downloads land in the sound-pack temp directory; the same File serves as the
        // queue's parent path and as each task's target Uri.
        val parentFile = File(SystemConst.getSoundPackTmpZipDir())
        // Progress callbacks are throttled to at most one every 500 ms per task.
        val contextBuilder = DownloadContext.QueueSet()
            .setParentPathFile(parentFile)
            .setMinIntervalMillisCallbackProcess(500)
            .commit()


        // The file name comes from the server response, and each task uses a single connection.
        // Tag key 1 stores the task's URL so that started() can log it.
        contextBuilder.bind(DownloadTask.Builder("${AppConfig.labHost}/baidudisk.zip", Uri.fromFile(parentFile))
            .setFilenameFromResponse(true).setConnectionCount(1)).addTag(1, "${AppConfig.labHost}/baidudisk.zip")

        contextBuilder.bind(DownloadTask.Builder("${AppConfig.labHost}/officeBox.zip", Uri.fromFile(parentFile))
            .setFilenameFromResponse(true).setConnectionCount(1)).addTag(1, "${AppConfig.labHost}/officeBox.zip")


        contextBuilder.setListener(object : DownloadContextListener {
            override fun taskEnd(context: DownloadContext, task: DownloadTask, cause: EndCause, realCause: Exception?, remainCount: Int) {

            }

            // queueEnd runs after both tasks have finished; stop() is then called on the finished
            // context.
            override fun queueEnd(context: DownloadContext) {
                LogUtil.e("queueEnd")
                context.stop()
            }
        })

        val downloadContext = contextBuilder.build()


        // startOnSerial runs the bound tasks one after another in binding order, so officeBox.zip
        // starts only after baidudisk.zip ends.
        downloadContext.startOnSerial(object : DownloadListener3() {
            override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
                LogUtil.e("progress : ${task.filename}")
            }

            override fun completed(task: DownloadTask) {
                LogUtil.e("completed : ${task.filename}")
            }

            override fun error(task: DownloadTask, e: Exception) {
                LogUtil.e("error : ${task.filename}: ${e.message}")
            }

            override fun warn(task: DownloadTask) {

            }

            override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {

            }

            override fun canceled(task: DownloadTask) {

            }

            override fun started(task: DownloadTask) {
                // This reads back the URL stored under tag key 1 when the task was bound.
                LogUtil.e("started : ${task.getTag(1)}")
            }

            override fun retry(task: DownloadTask, cause: ResumeFailedCause) {

            }
        })
    }

    @Suppress("UNUSED_PARAMETER")
    private fun requestGpsLocation(activity: ExperimentActivity, view: View) {
        // The callback may get a null location; run is then skipped and no toast appears.
        // Otherwise the message reads like "GPS:city-- {x-lng : y-lat}".
        AmapHelper.init(application).requestLocation(activity, locationChanged = {
            it?.run {
                val msg = "GPS:${it.city}-- {x-${it.longitude} : y-${it.latitude}}"
                showToastText(activity, msg)
            }
        })
    }

    @Suppress("UNUSED_PARAMETER")
    private fun rotateDrawableOnClick(rotateDrawable: RotateBitmapDrawable, v: View, view: View) {
        // Each tap adds 30 degrees without wrapping, so 12 taps reach 360 and later taps keep
        // counting up; invalidate redraws the view whose background is this drawable.
        rotateDrawable.degrees = rotateDrawable.degrees + 30f
        v.invalidate()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun showRedEnvelope(activity: ExperimentActivity, view: View) {
        RedEnvelopeFragment.show(activity, 200)

    }

    @Suppress("UNUSED_PARAMETER")
    private fun onRecitePlaceholderClick(view: View) {
    }

    @Suppress("UNUSED_PARAMETER")
    private fun startObservableDemo(activity: ExperimentActivity, view: View) {
        // just("") emits a single item. It is mapped on an io thread to a NewWordPreviewCount with
        // writeCount 2 and delivered on the main thread, where the toast ignores its value.
        Observable.just("").map {
            NewWordPreviewCount().apply {
                writeCount = 2
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(RxObserver(
                next = {
                    showToastText(activity, "onNext")
                }
            ))
    }

    @Suppress("UNUSED_PARAMETER")
    private fun showPrintDialog(activity: ExperimentActivity, view: View) {
        val dialog = PrintDialogFragment()
        dialog.setPrintContent("https://www.qq.com", "打印")
        dialog.show(supportFragmentManager, "")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openCamera(activity: ExperimentActivity, view: View) {
        CameraActivity.launch(activity)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun showLocalImages(activity: ExperimentActivity, view: View) {
        val imagePaths = ArrayList<String>()
        // listFiles returns null when the directory is missing or unreadable; the elvis operator
        // turns that into an empty array, which leads to the "Not found" toast.
        val files = File(SystemConst.getPicturesDir()).listFiles() ?: emptyArray()
        for (file in files) {
            // The suffix match is case-sensitive and needs no dot, so "a.JPG" is skipped while a
            // name like "xjpg" is accepted.
            if (file.isFile && file.name.endsWith("jpg")) {
                LogUtil.e(file.name)
                imagePaths.add("file://" + file.absolutePath)
            }
            // The check runs after every file, so the scan stops as soon as 9 paths have been
            // collected.
            if (imagePaths.size >= 9) {
                break
            }
        }
        if (imagePaths.size == 0) {
            showToastText(activity, "Not found images !!")
            return
        }

        PicturePreviewActivity.launch(activity, imagePaths, 0)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onWenyanReadClick(view: View) {
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSparseArrayClick(activity: ExperimentActivity, view: View) {
        this.showSparseArray()
    }

    /**
     * 图片选择
     */
    @Suppress("UNUSED_PARAMETER")
    private fun pickImage(activity: ExperimentActivity, view: View) {
        // open image selector
        fileManagerHelper.selectImage(activity, 100) { requestKey, imagePath ->
            LogUtil.e("选择的图片路径： $imagePath")
            val imagePaths = arrayListOf<String>()
            imagePaths.add("file://$imagePath")
            if (imagePaths.size == 0) {
                showToastText(activity, "Not found images !!")
                return@selectImage
            }
            // imagePath must be non-null here; a null throws NullPointerException at the !! before
            // the preview opens.
            showToastText(activity, "图片MD5：${CryptoHelper.fileMd5(imagePath!!)}")
            PicturePreviewActivity.launch(activity, imagePaths, 0)
        }
    }

    /**
     * 弹出 LOTTIE 动画
     */
    @Suppress("UNUSED_PARAMETER")
    private fun showLottieWaitDialog(activity: ExperimentActivity, view: View) {
        // The dialog stays up for 1000 ms, then dismissWaitDialog runs on the UI handler.
        val waitDialog = RbSettingWaitDialog.create(activity)
        waitDialog.show()

        uiHandler().postDelayed({
            dismissWaitDialog(waitDialog, activity)
        }, 1000)
    }

    private fun dismissWaitDialog(waitDialog: RbSettingWaitDialog, activity: ExperimentActivity) {
        // Dismissal waits for onAnimationEnd, so the finish animation plays in full before the
        // dialog closes and "Done" shows.
        waitDialog.playFinishAnimation(object : SimpleAnimatorListener() {
            override fun onAnimationEnd(animation: Animator) {
                waitDialog.dismiss()
                showToastText(activity, "Done")
            }
        })
    }

    /**
     * 启动协程代码
     */
    @Suppress("UNUSED_PARAMETER")
    private fun startCoroutineDemo(activity: ExperimentActivity, view: View) {
        // The first log comes at about 0 ms. nestedThread suspends about 2000 ms until its
        // children finish, then the unawaited zero-delay async logs. The two withContext calls run
        // in sequence and end near 4000 ms and 4500 ms, and delayThread3 logs near 6500 ms.
        // viewModelScope is cancelled when this activity's ViewModel is cleared.
        viewModel.viewModelScope.launch(Dispatchers.Main) {
            LogUtil.e("viewModelScope：${Thread.currentThread().name}")
            nestedThread()
            async(Dispatchers.IO) {
                delayThread(0, "viewModelScope-delay5000")
            }
            LogUtil.e("withContext")
            withContext(Dispatchers.IO) {
                delayThread(2000, "delayThread1")
            }
            withContext(Dispatchers.IO) {
                delayThread(500, "delayThread2")
            }
            async(Dispatchers.IO) {
                delayThread(2000, "delayThread3")
            }
        }

        // GlobalScope is not tied to this activity, so its 5000 ms job still logs after the
        // activity finishes.
        GlobalScope.launch(Dispatchers.Main) {
            LogUtil.e("GlobalScope：${Thread.currentThread().name}")
            async(Dispatchers.IO) {
                delayThread(5000, "GlobalScope--delay5000")
            }
        }
    }

    /**
     * 延时工具方法
     */
    suspend fun delayThread(time: Long, name: String) {
        delay(time)
        LogUtil.e("delayThread -- $name: ${Thread.currentThread().name}")
    }

    /**
     * 启动协程助手 sample
     */
    @Suppress("UNUSED_PARAMETER")
    private fun startCoroutineHelperDemo(activity: ExperimentActivity, view: View) {
        // Both the error and success callbacks call hideLoading, so the loading state started here
        // ends on either outcome of the 30 s block.
        showLoading()
        CoroutineHelper.execute(block = {
            delay(30 * 1000L)
            "ABC--${System.currentTimeMillis()}"
        }, dispatcher = Dispatchers.Main, error = { msg, exception -> hideLoading(); showToastText(activity, msg) }, success = {
            LogUtil.e("${Thread.currentThread().name}, RS: $it, ")
            hideLoading()
        })
        LogUtil.e("")
    }

    /**
     * The ViewModel is created on first access, with ViewModelProvider(this) scoping it to this
     * activity; the SYNCHRONIZED mode makes concurrent first accesses create only one instance.
     */
    val viewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProvider(this).get(ApplicationViewModel::class.java)
    }

    /**
     * coroutineScope returns only after both children finish. Logs 2 and 4 print at once, log 3
     * after 1000 ms on the caller's dispatcher (Main from startCoroutineDemo), and log 1 after
     * 2000 ms on IO.
     */
    suspend fun nestedThread() {
        coroutineScope {
            LogUtil.e("nestedThread：${Thread.currentThread().name}")
            async(Dispatchers.IO) {
                delay(2000)
                LogUtil.e("nestedThread1：${Thread.currentThread().name}")
            }
            LogUtil.e("nestedThread2：${Thread.currentThread().name}")
            async {
                delay(1000)
                LogUtil.e("nestedThread3：${Thread.currentThread().name}")
            }
            LogUtil.e("nestedThread4：${Thread.currentThread().name}")
        }
    }

    /**
     * Keys go in as 1, 4, 5, 3, 2, but SparseArray keeps its keys sorted, so walking indexes 0 to
     * 4 with valueAt prints AAA, BBB, CCC, DDD, EEE.
     */
    fun showSparseArray() {
        val sparseArray = SparseArray<String>()
        sparseArray.put(1, "AAA")
        sparseArray.put(4, "DDD")
        sparseArray.put(5, "EEE")
        sparseArray.put(3, "CCC")
        sparseArray.put(2, "BBB")
        sparseArray.size().let { size ->
            if (size > 0) {
                for (i in 0 until size) {
                    println(sparseArray.valueAt(i))
                }
            }
        }
    }

    /**
     * super runs first, then the result goes to fileManagerHelper so that the pickImage callback
     * can fire.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fileManagerHelper.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flexbox fills the whole root. The bottom view is added later, so RelativeLayout
        // draws it over the lowest 150 dp of the button area.
        rootView = RelativeLayout(this)
        flexboxLayout = FlexboxLayout(this)
        rootView.addView(
            flexboxLayout,
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        )
        setContentView(rootView)
        // A row direction with wrap plus FLEX_START alignment packs the buttons from the top-left
        // corner and starts a new row when one fills up.
        flexboxLayout.flexDirection = FlexDirection.ROW
        flexboxLayout.alignContent = AlignContent.FLEX_START
        flexboxLayout.alignItems = AlignItems.FLEX_START
        flexboxLayout.flexWrap = FlexWrap.WRAP
        flexboxLayout.justifyContent = JustifyContent.FLEX_START
        flexboxLayout.setDividerDrawable(resources.getDrawable(R.drawable.flexbox_divider_16px))
        addButton("背诵") { onRecitePlaceholderClick(it) }
        addButton("日期选择") { showDateSelectDialog(this, it) }
        addButton("打印") { showPrintDialog(this, it) }
        addButton("图片预览") { showLocalImages(this, it) }
        addButton("语文朗读") { onWenyanReadClick(it) }
        addButton("SparseArray") { onSparseArrayClick(this, it) }
        addButton("Observable") { startObservableDemo(this, it) }
        addButton("wait/notify") { runWaitNotifyDemo(this, it) }
        addButton("测试H5") { openH5Test(this, it) }
        addButton("测试ZIP") { unzipH5Resources(this, it) }
        addButton("语音下载和解压") { downloadZipFiles(it) }
        addButton("GPS") { requestGpsLocation(this, it) }

        // rotating drawable shown at the bottom of the page
        val view = View(this)
        val rotateDrawable = RotateBitmapDrawable()
        rotateDrawable.bitmap = BitmapFactory.decodeResource(resources, R.mipmap.buddha_light)
        // The #AARRGGBB form gives alpha 0x22, a mostly transparent green behind the bitmap.
        rotateDrawable.backgroundColor = Color.parseColor("#2200ff00")
        view.background = rotateDrawable
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(150f))
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        rootView.addView(view, params)

        // These buttons are registered after the view exists because the rotate handler captures
        // both rotateDrawable and view.
        addButton("旋转动画") { rotateDrawableOnClick(rotateDrawable, view, it) }
        addButton("弹窗") { showRedEnvelope(this, it) }
        // The OpenCV version is read once in onCreate and fixed into the button label.
        addButton("OpenCV: ${CvHelper.openCvVersion()}") { openCamera(this, it) }
        addButton("选择图片") { pickImage(this, it) }
        addButton("Lottie动画") { showLottieWaitDialog(this, it) }
        addButton("Coroutine") { startCoroutineDemo(this, it) }
        addButton("协程辅助") { startCoroutineHelperDemo(this, it) }
    }

    companion object
}
