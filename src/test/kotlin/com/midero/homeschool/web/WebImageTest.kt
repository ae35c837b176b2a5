/*
 * Runs end-to-end flows through the web page, mini player, slide board, feedback, scanner and
 * photo screens, on top of AppTest's server. The server's WebArea holds the labels, products, QR
 * codes, feedbacks and wrong topics that those screens read or write. Each flow starts a screen
 * from a host AboutActivity, catches the intent it fires with started, and opens that intent as a
 * new Robolectric activity with open, so screens are driven one after another. Web pages are
 * driven through CustomWebView's bridge and checked through the last JavaScript the view
 * evaluated. The photo tests share cropOfAGalleryPhoto for the camera-to-crop steps and pick for
 * choosing in dialogs.
 */
package com.midero.homeschool.web

import com.midero.homeschool.AppTest
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.midero.homeschool.App
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.discovery.ui.activity.MicroLessonPPTActivity
import com.midero.homeschool.discovery.ui.activity.SaveWrongTopicActivity
import com.midero.homeschool.feedbackcenter.activity.FAQFeedbackActivity
import com.midero.homeschool.feedbackcenter.activity.FAQFeedbackEditActivity
import com.midero.homeschool.feedbackcenter.activity.FAQFeedbackHelpActivity
import com.midero.homeschool.feedbackcenter.bean.FAQPreBean
import com.midero.homeschool.imageprocess.bean.ImgProcessorResult
import com.midero.homeschool.imageprocess.ui.activity.CameraActivity
import com.midero.homeschool.imageprocess.ui.activity.ImageCropActivity
import com.midero.homeschool.imageprocess.ui.activity.ImageProcessorActivity
import com.midero.homeschool.imageprocess.viewmodel.CameraViewModel
import com.midero.homeschool.main.ui.activity.AboutActivity
import com.midero.homeschool.main.ui.activity.DialogActivity
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.ui.activity.WebViewSlideActivity
import com.midero.homeschool.main.ui.view.CustomWebView
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.qrcode.ui.activity.EanBarScanResultActivity
import com.midero.homeschool.qrcode.ui.activity.ScannerActivity
import com.midero.homeschool.qrcode.ui.view.QrScannerView
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.view.BottomSheetDialog
import com.midero.homeschool.view.SelectDialogView
import com.midero.homeschool.util.EventBus
import event.ImgProcessEvent
import com.midero.toolkit.util.GsonHelper
import com.midero.toolkit.util.toJsonString
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import server.WebArea

@RunWith(RobolectricTestRunner::class)
class WebImageTest : AppTest() {
    /**
     * A getter, so each use looks the area up on the current server.
     */
    private val area get() = server.area<WebArea>()
    private lateinit var host: AboutActivity

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    }

    /** The next screen [from] started, of class [cls]. */
    private fun started(from: Activity, cls: Class<*>): Intent {
        var intent: Intent? = null
        // Checks the activity's started intents first, then the application's, for screens
        // launched with the app context, and await repeats until an intent of class cls appears.
        // Each nextStartedActivity call removes the intent from its queue, so intents of other
        // classes seen while waiting are discarded.
        await { intent = shadowOf(from).nextStartedActivity ?: shadowOf(app).nextStartedActivity; intent?.component?.className == cls.name }
        return intent!!
    }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent) = Robolectric.buildActivity(cls, intent).setup()

    /**
     * Returns an empty string when no script has been evaluated yet, so contains checks fail
     * instead of throwing.
     */
    private fun js(web: CustomWebView) = shadowOf(web).lastEvaluatedJavascript ?: ""

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * refresh is set only in the first test, where the page must be told to refresh when the
     * screen returns.
     */
    private fun bridgePage(refresh: Boolean = false) = WebViewContract.OpenNewWebPage().apply {
        url = server.baseUrl + "/page/bridge-test"
        this.refresh = refresh
    }

    @Test
    fun webViewActivityLoadsThePageAndEachBridgeCodeReachesItsHandler() {
        WebViewActivity.start(host, bridgePage(refresh = true))
        val sent = shadowOf(host).nextStartedActivityForResult
        // start opens the page for a result with request code 1008.
        assertEquals(1008, sent.requestCode)
        val controller = open(WebViewActivity::class.java, sent.intent)
        val act = controller.get()
        val web = act.findViewById<CustomWebView>(R.id.webContentView)
        await { shadowOf(web).lastLoadedUrl == server.baseUrl + "/page/bridge-test" }
        val loading = act.findViewById<View>(R.id.loadingAnimLayout)
        assertEquals(View.VISIBLE, loading.visibility)
        // Ten seconds of looper time pass before the loading animation is expected to be hidden.
        idle(10_000)
        assertEquals(View.GONE, loading.visibility)

        web.bridge.setTitleInfo("{\"title\":\"Bridge test\",\"labelName\":\"label\"}")
        await { act.title?.toString() == "Bridge test" }
        // Bridge code 74 with a color sets the head bar background. The ARGB hex literal is a Long
        // in Kotlin, so toInt is needed to compare it with the signed int color.
        web.bridge.passDataToApp(74, "{\"color\":\"#FF3388FF\"}")
        await { (act.baseHeadBarView()?.background as? ColorDrawable)?.color == 0xFF3388FF.toInt() }
        // With forceInvisibleTitleBar and interceptBack set, a back press only sends
        // onAppMessage(12, …) to the page, and the screen stays open.
        web.bridge.setTitleInfo("{\"title\":\"Bridge test\",\"forceInvisibleTitleBar\":true,\"interceptBack\":true}")
        await { act.findViewById<View>(R.id.defineHeadBarView).visibility == View.GONE }
        act.onBackPressed()
        assertTrue(js(web).contains("onAppMessage(12,"))
        assertFalse(act.isFinishing)

        // a page opened with refresh tells the page to refresh when the screen comes back
        controller.pause().stop().start().resume()
        await { js(web).contains("onAppMessage(7,") }
        // Title info sent without interceptBack clears it again, so the next back press finishes
        // the screen.
        web.bridge.setTitleInfo("{\"title\":\"Bridge test\"}")
        idle()
        act.onBackPressed()
        assertTrue(act.isFinishing)
    }

    @Test
    fun miniPlayerPlaysThePageListAndReportsItsState() {
        val urls = listOf(server.baseUrl + "/page/a.mp3", server.baseUrl + "/page/b.mp3")
        // Registers both URLs with ShadowMediaPlayer as 1000 ms tracks with no preparation delay,
        // so they can be played under Robolectric.
        urls.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(1000, 0)) }
        (app as App).setPlaying(true)
        val act = open(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("_DATA", bridgePage())).get()
        val web = act.findViewById<CustomWebView>(R.id.webContentView)
        // Bridge code 46 with miniBar and a URL list shows the floating bar and plays the first
        // track. Status reports reach the page as escaped JSON inside the evaluated script, which
        // is why the checks contain backslashes.
        web.bridge.passDataToApp(46, "{\"miniBar\":true,\"url\":[\"${urls[0]}\",\"${urls[1]}\"],\"title\":\"mini player\"}")
        val bar = act.findViewById<View>(R.id.dragPlay)
        await { bar.visibility == View.VISIBLE && js(web).contains("\\\"status\\\":\\\"playing\\\",\\\"index\\\":0") }
        assertEquals("mini player", act.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertFalse((app as App).isPlayerInUse())
        // 1100 ms passes the 1000 ms length of track 0, so track 1 should be playing.
        idle(1100)
        await { js(web).contains("\\\"status\\\":\\\"playing\\\",\\\"index\\\":1") }

        act.findViewById<View>(R.id.ivPlay).performClick()
        assertTrue(js(web).contains("\\\"status\\\":\\\"pause\\\""))
        idle(400)
        // After 400 ms, the float close view has been given a width above zero.
        assertTrue(act.findViewById<View>(R.id.ivFloatClose).layoutParams.width > 0)
        // Bridge code 48 with no data hides the bar and reports the end status to the page.
        web.bridge.passDataToApp(48)
        await { bar.visibility == View.GONE }
        assertTrue(js(web).contains("\\\"status\\\":\\\"end\\\""))
    }

    @Test
    fun slideBoardShowsThePageTitleAndClosesByTheCloseViewOrOutside() {
        WebViewSlideActivity.start(host, bridgePage())
        val intent = started(host, WebViewSlideActivity::class.java)
        val act = open(WebViewSlideActivity::class.java, intent).get()
        // On this screen, the web view itself carries the sliding content id.
        val web = act.findViewById<CustomWebView>(R.id.define_sliding_desc_layout)
        await { shadowOf(web).lastLoadedUrl == server.baseUrl + "/page/bridge-test" }
        web.bridge.setTitleInfo("{\"title\":\"Slide page\"}")
        await { act.findViewById<TextView>(R.id.barTitleView).text == "Slide page" }
        web.scrollTo(0, 200)
        // dispatchOnScrollChanged is not accessible, so it is invoked by reflection. It notifies
        // the scroll listeners, which then show the head shadow for a page scrolled by 200.
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged").apply { isAccessible = true }.invoke(web.viewTreeObserver)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.headShadowView).visibility)
        act.findViewById<View>(R.id.slide_close_view).performClick()
        assertTrue(act.isFinishing)
        // Reopening the same intent gives a fresh screen, used to test a tap outside the board on
        // its root view.
        val outside = open(WebViewSlideActivity::class.java, intent).get()
        idle()
        outside.rootView.performClick()
        assertTrue(outside.isFinishing)

        // MicroLessonPPTActivity is checked only for loading the same page in its own web view.
        MicroLessonPPTActivity.startActivity(host, bridgePage())
        val ppt = open(MicroLessonPPTActivity::class.java, started(host, MicroLessonPPTActivity::class.java)).get()
        await { shadowOf(ppt.findViewById<CustomWebView>(R.id.webContentView)).lastLoadedUrl == server.baseUrl + "/page/bridge-test" }
    }

    @Test
    fun faqFeedbackListsTheLabelsAndSendsTheFormOnceTheRequiredFieldsAreFilled() {
        // Two labels are added, but the list opened with inputType 3 is expected to show a single
        // row.
        val labelId = area.addLabel(3, "视频无法播放", text = true, image = false, contact = true, helpUrl = server.baseUrl + "/page/faq-help")
        area.addLabel(4, "其他类型", text = true, image = false, contact = false)
        val pre = FAQPreBean().apply { inputType = 3; productId = "p1"; cellName = "第一课"; metadata = mapOf("videoId" to "v1") }
        FAQFeedbackActivity.launch(host, pre)
        val list = open(FAQFeedbackActivity::class.java, started(host, FAQFeedbackActivity::class.java)).get()
        val labels = list.findViewById<LinearLayout>(R.id.faqLabelListView)
        await { labels.childCount == 1 }
        labels.getChildAt(0).performClick()
        val editIntent = started(list, FAQFeedbackEditActivity::class.java)
        val edit = open(FAQFeedbackEditActivity::class.java, editIntent).get()
        idle(600)
        assertEquals("视频无法播放", edit.labelNameView.text.toString())
        val commit = edit.commitButton
        assertFalse(commit.isEnabled)
        // 130 characters are cut to the 100-character limit, and the counter shows 100 / 100.
        edit.contentInputView.setText("x".repeat(130))
        assertEquals(100, edit.contentInputView.text.length)
        assertEquals("100 / 100", edit.contentCountView.text.toString())
        // This label was added with contact = true, so text alone leaves commit disabled until a
        // contact is entered.
        assertFalse(commit.isEnabled)
        edit.findViewById<EditText>(R.id.faq_contact_input_view).setText("13800000000")
        assertTrue(commit.isEnabled)
        // Clearing the text disables commit again, which shows that both fields are rechecked on
        // every change.
        edit.contentInputView.setText("")
        assertFalse(commit.isEnabled)
        edit.contentInputView.setText("播放到一半卡住")
        assertTrue(commit.isEnabled)

        // The help link opens the label's helpUrl in FAQFeedbackHelpActivity.
        edit.labelHelpTextView.performClick()
        assertEquals(server.baseUrl + "/page/faq-help",
            started(edit, FAQFeedbackHelpActivity::class.java).getParcelableExtra<WebViewContract.OpenNewWebPage>("_DATA")!!.url)

        // Commit opens a DialogActivity and posts one feedback. Its metadata arrives as the JSON
        // text of the bean's map, and the list screen then finishes.
        commit.performClick()
        started(edit, DialogActivity::class.java)
        val sent = area.feedbacks.single()
        assertEquals(labelId, sent["label_id"])
        assertEquals("播放到一半卡住", sent["input_text"])
        assertEquals("{\"videoId\":\"v1\"}", sent["metadata"])
        await { list.isFinishing }

        // Once the labels are cleared, a second commit 1100 ms later fails on the server side, and
        // the answer is shown as a toast.
        area.labels.clear()
        idle(1100)
        commit.performClick()
        await { ShadowToast.getTextOfLatestToast() == "标签不存在" }
    }

    @Test
    fun scanResultsOpenTheWrongTopicPageTheMaterialsOrTheServersAnswer() {
        // Camera permission is granted up front so ScannerActivity can run.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        fun scanner() = open(ScannerActivity::class.java, Intent(app, ScannerActivity::class.java))
        val controller = scanner()
        val scan = controller.get()
        val view = scan.findViewById<QrScannerView>(R.id.scannerView)
        // llLight turns the flash on, and pausing the screen turns it off again.
        scan.findViewById<View>(R.id.llLight).performClick()
        assertTrue(view.flash)
        controller.pause()
        assertFalse(view.flash)
        controller.resume()

        val topicUrl = "https://v60x-h5.scanhost.example/scan-wrong-topic-list.html?printId=42"
        // A wrong-topic page URL opens WebViewActivity with exactly that URL and closes the
        // scanner.
        scan.handleResult(Result(topicUrl, null, null, BarcodeFormat.QR_CODE))
        assertEquals(topicUrl, started(scan, WebViewActivity::class.java).getParcelableExtra<WebViewContract.OpenNewWebPage>("_DATA")!!.url)
        assertTrue(scan.isFinishing)

        // Two products share one EAN: one current and one older.
        area.addEanProduct("9787000000001", "b1", "语文同步练习", 1, current = true)
        area.addEanProduct("9787000000001", "b0", "语文同步练习（旧版）", 3, current = false)
        val scan2 = scanner().get()
        scan2.handleResult(Result("9787000000001", null, null, BarcodeFormat.EAN_13))
        val result = open(EanBarScanResultActivity::class.java, started(scan2, EanBarScanResultActivity::class.java)).get()
        val listView = result.findViewById<RecyclerView>(R.id.listView)
        await { listView.adapter!!.itemCount == 4 }
        idle()
        // There are four rows: a header before each group, with the current group first. A book
        // row has book_name_view, while a header row is itself a TextView.
        assertEquals(listOf("当期教辅", "语文同步练习", "往期教辅", "语文同步练习（旧版）"), (0 until 4).map { listView.getChildAt(it).let { row -> (row.findViewById<TextView>(R.id.book_name_view) ?: row as TextView).text.toString() } })
        listView.getChildAt(3).performClick()
        // Tapping the older book opens its product page, which is the paperProductPageUrl pattern
        // filled with its id b0.
        assertEquals(String.format(AppConfig.paperProductPageUrl(), "b0"),
            started(result, WebViewActivity::class.java).getParcelableExtra<WebViewContract.OpenNewWebPage>("_DATA")!!.url)

        // An EAN with no product behind it opens the result screen with only the empty-view text.
        scan2.handleResult(Result("6900000000000", null, null, BarcodeFormat.EAN_13))
        val none = open(EanBarScanResultActivity::class.java, started(scan2, EanBarScanResultActivity::class.java)).get()
        await { texts(none.findViewById(R.id.emptyView)).contains("仅支持授权的教辅与商品通过扫码使用哦") }

        // A QR code the server knows maps to a page URL, which opens in WebViewActivity.
        area.qrCodes["qr-1"] = com.google.gson.JsonObject().apply { addProperty("url", server.baseUrl + "/page/home") }
        scan2.handleResult(Result("qr-1", null, null, BarcodeFormat.QR_CODE))
        assertEquals(server.baseUrl + "/page/home",
            started(scan2, WebViewActivity::class.java).getParcelableExtra<WebViewContract.OpenNewWebPage>("_DATA")!!.url)
        val scan3 = scanner().get()
        // An unknown code produces a toast, and the scanner stays open.
        scan3.handleResult(Result("unknown", null, null, BarcodeFormat.QR_CODE))
        await { ShadowToast.getTextOfLatestToast() == "无法识别该二维码" }
        assertFalse(scan3.isFinishing)
    }

    private fun pick(act: AppCompatActivity, pos: Int) {
        idle()
        // The last SelectDialogView in the fragment list is taken as the dialog just opened.
        val dialog = act.supportFragmentManager.fragments.filterIsInstance<SelectDialogView>().last()
        dialog.rootView.findViewById<RecyclerView>(R.id.lvOptions).findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        idle()
    }

    /** The camera opened by [start] picks a photo from the gallery: the crop screen of it. */
    private fun cropOfAGalleryPhoto(start: Intent): ImageCropActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = open(CameraActivity::class.java, start).get()
        idle()
        camera.findViewById<View>(R.id.toGallery).performClick()
        val gallery = shadowOf(camera).nextStartedActivityForResult
        // The gallery is opened for a result with request code 10049. The result is delivered by
        // hand, carrying a 400×300 PNG written to the cache directory.
        assertEquals(10049, gallery.requestCode)
        val photo = File(app.cacheDir, "question.png")
        photo.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(camera).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        return open(ImageCropActivity::class.java, started(camera, ImageCropActivity::class.java)).get().also { idle() }
    }

    @Test
    fun answerPhotoBringsTheUserBackToTheSaveScreen() {
        val question = ImgProcessorResult().apply { bwImgUrl = File(app.cacheDir, "q.png").path; oriCropImgUrl = bwImgUrl }
        val page = open(SaveWrongTopicActivity::class.java, Intent(app, SaveWrongTopicActivity::class.java).putExtra("__DATA", question.toJsonString()))
        val save = page.get()
        idle()
        save.findViewById<View>(R.id.addPicBtn).performClick()
        idle()
        // Item 0 of the bottom sheet leads to the camera for an answer photo.
        save.supportFragmentManager.fragments.filterIsInstance<BottomSheetDialog>().last().requireView()
            .findViewById<ViewGroup>(R.id.bottomSheetItems).getChildAt(0).performClick()
        val crop = cropOfAGalleryPhoto(started(save, CameraActivity::class.java))
        crop.findViewById<View>(R.id.toNextStep).performClick()
        val processor = open(ImageProcessorActivity::class.java, started(crop, ImageProcessorActivity::class.java)).get()
        processor.findViewById<View>(R.id.processorOkBtn).performClick()
        val back = started(processor, SaveWrongTopicActivity::class.java)
        val toTop = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP   // the camera and crop above it close
        // The return to SaveWrongTopicActivity carries both CLEAR_TOP and SINGLE_TOP, so the
        // existing save screen receives the intent instead of a new one being created.
        assertEquals(toTop, back.flags and toTop)
        await { save.findViewById<View>(R.id.answerPicReviewLayout).visibility == View.VISIBLE }
        // once closed, a later answer photo no longer reaches it
        save.findViewById<View>(R.id.delPicBtn).performClick()
        save.finish()
        page.pause().stop().destroy()
        // delPicBtn hid the preview, so it would show again only if the destroyed screen still
        // received this event.
        EventBus.post(ImgProcessEvent(question))
        assertEquals(View.GONE, save.findViewById<View>(R.id.answerPicReviewLayout).visibility)
    }

    @Test
    fun photoOfAQuestionIsCroppedTurnedBlackAndWhiteAndSavedAsAWrongTopic() {
        // Logged in so that saving can post a wrong topic to the server.
        login(host, "13800000011")
        val crop = cropOfAGalleryPhoto(Intent(app, CameraActivity::class.java))
        val source = CameraViewModel.instance.sourceMat!!
        // Right after cropping, the bitmap's width equals the source's column count. After one
        // flip it equals the row count, so the flip swaps width and height.
        assertEquals(source.cols(), crop.croppedBitmap!!.width)
        crop.findViewById<View>(R.id.flipImageBtn).performClick()
        assertEquals(source.rows(), crop.croppedBitmap!!.width)
        crop.findViewById<View>(R.id.toNextStep).performClick()
        val processor = open(ImageProcessorActivity::class.java, started(crop, ImageProcessorActivity::class.java)).get()
        processor.findViewById<View>(R.id.processorOkBtn).performClick()
        val saveIntent = started(processor, SaveWrongTopicActivity::class.java)
        // The save screen's data is an ImgProcessorResult as JSON under __DATA, naming the
        // black-and-white file and the original crop file, both already on disk.
        val images = GsonHelper.fromJson(ImgProcessorResult::class.java, saveIntent.getStringExtra("__DATA"))!!
        assertTrue(File(images.bwImgUrl!!).isFile && File(images.oriCropImgUrl!!).isFile)

        val save = open(SaveWrongTopicActivity::class.java, saveIntent).get()
        idle()
        val ok = save.findViewById<View>(R.id.btnOkView)
        save.findViewById<View>(R.id.setGradeItemView).performClick()
        // The grade at position 2 is later sent to the server as 3. OK stays disabled until a
        // subject is also picked.
        pick(save, 2)
        assertEquals("三年级", save.findViewById<TextView>(R.id.selGradeView).text.toString())
        assertFalse(ok.isEnabled)
        idle(600)
        save.findViewById<View>(R.id.setSubjectItemView).performClick()
        pick(save, 1)
        assertEquals("数学", save.findViewById<TextView>(R.id.selSubjectView).text.toString())
        assertTrue(ok.isEnabled)
        idle(600)
        save.findViewById<View>(R.id.addPicBtn).performClick()
        idle()
        val sheet = save.supportFragmentManager.fragments.filterIsInstance<BottomSheetDialog>().last()
        // Item 1 of the sheet shows the answer preview at once, without going through the camera.
        sheet.requireView().findViewById<ViewGroup>(R.id.bottomSheetItems).getChildAt(1).performClick()
        assertEquals(View.VISIBLE, save.findViewById<View>(R.id.answerPicReviewLayout).visibility)
        save.findViewById<EditText>(R.id.answerTxtEditView).setText("x = 2")
        ok.performClick()
        await { area.wrongTopics.size == 1 }
        val topic = area.wrongTopics.single()
        assertEquals(listOf("数学", "3", "x = 2"), listOf(topic["subject"], topic["grade"], topic["answerText"]))
        // Both the question image and the answer image are sent as file: URLs.
        assertTrue(topic["imageUrl"]!!.startsWith("file:") && topic["answerImageUrl"]!!.startsWith("file:"))
        await { save.isFinishing }

        // With the camera denied, a result of -1 (PERMISSION_DENIED) for request 1 makes the
        // camera screen show a toast and finish.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val denied = open(CameraActivity::class.java, Intent(app, CameraActivity::class.java)).get()
        denied.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        await { ShadowToast.getTextOfLatestToast() == "无权限访问相机" }
        assertTrue(denied.isFinishing)
    }
}
