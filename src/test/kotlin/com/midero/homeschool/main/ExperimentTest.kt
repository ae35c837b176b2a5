/*
 * Exercises the buttons of ExperimentActivity under Robolectric. setUp waits for SystemConst.init
 * to call back, starts the OkDownload provider, and only then builds the activity. Each test taps
 * buttons by the start of their label through tap(), which idles the main looper after the click.
 * Results are read from the latest toast, from dialog fragments in the activity's fragment
 * manager, from intents the buttons start, and from files under the directories SystemConst
 * reports. The date dialog helpers force the calendar to lay out a chosen month so its day cells
 * can be clicked.
 */
package com.midero.homeschool.main

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.kizitonwose.calendarview.CalendarView
import com.liulishuo.okdownload.OkDownloadProvider
import com.midero.homeschool.AppTest
import com.midero.homeschool.R
import com.midero.homeschool.imageprocess.ui.activity.CameraActivity
import com.midero.homeschool.main.ui.activity.ExperimentActivity
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.ui.fragment.DateSelectDialogFragment
import com.midero.homeschool.main.ui.fragment.PrintDialogFragment
import com.midero.homeschool.main.ui.view.RbSettingWaitDialog
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.picturepreview.activity.PicturePreviewActivity
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.system.SystemConst
import com.midero.homeschool.user.ui.fragment.RedEnvelopeFragment
import drawable.RotateBitmapDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.WebArea
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ExperimentTest : AppTest() {
    /**
     * Raises the number of tries await makes for this class.
     */
    override val awaitTries = 1000
    private lateinit var lab: ExperimentActivity

    @Before
    fun setUp() {
        val start = Robolectric.buildActivity(Activity::class.java).setup().get()
        var ready = false
        // The callback sets ready, and await holds the rest of setUp until it has run.
        SystemConst.init(start) { ready = true }
        await { ready }
        Robolectric.setupContentProvider(OkDownloadProvider::class.java) // as the system starts it with the app
        lab = Robolectric.buildActivity(ExperimentActivity::class.java).setup().get()
    }

    /**
     * Picks the first button in flexboxLayout whose text starts with label; first() throws when
     * none matches, which fails the test.
     */
    private fun tap(label: String) {
        (0 until lab.flexboxLayout.childCount).map { lab.flexboxLayout.getChildAt(it) as Button }
            .first { it.text.toString().startsWith(label) }.performClick()
        idle()
    }

    /**
     * Gives an empty string when no toast has been shown, so comparisons need no null check.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString() ?: ""

    private fun dateDialog(): View {
        tap("日期选择")
        // single() fails unless exactly one date dialog is present.
        return lab.supportFragmentManager.fragments.filterIsInstance<DateSelectDialogFragment>().single().requireView()
    }

    /** The day cells of the calendar's month at [position], laid out anew (a tap redraws the calendar). */
    private fun cells(dialog: View, position: Int): List<View> {
        val calendar = dialog.findViewById<CalendarView>(R.id.calendarView)
        calendar.scrollToPosition(position)
        // Measures with exact 1080 by 2400 specs and lays out, repeated inside await until the
        // month at position has a view holder.
        await { calendar.measure(exactly(1080), exactly(2400)); calendar.layout(0, 0, 1080, 2400); calendar.findViewHolderForAdapterPosition(position) != null }
        val month = calendar.findViewHolderForAdapterPosition(position)!!.itemView as ViewGroup
        // Child 0 of the month view is skipped; every other child is taken as a week row, and the
        // children of those rows are flattened in order into the day cells.
        return (1 until month.childCount).flatMap { row -> (month.getChildAt(row) as ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) } } }
    }

    private fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)

    private fun View.day() = findViewById<TextView>(R.id.dayText)

    /**
     * Matches the day text exactly, so 1 does not match 10 or 21.
     */
    private fun List<View>.day(n: Int) = first { it.day().text.toString() == "$n" }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun dateDialogReportsTheRangeAtUtc8MidnightAndBackReportsZeros() {
        val today = LocalDate.now()
        var dialog = dateDialog()
        val last = dialog.findViewById<RecyclerView>(R.id.calendarView).adapter!!.itemCount - 1
        // Day 1 and then today in the current month, the last position, make a range of today's
        // day-of-month days: on the 15th, "已选  15  天".
        cells(dialog, last).day(1).performClick()
        cells(dialog, last).day(today.dayOfMonth).performClick()
        assertEquals("已选  ${today.dayOfMonth}  天", text(dialog, R.id.tvDateCount))
        dialog.findViewById<View>(R.id.btnOk).performClick()
        // Each end is reported as epoch millis of midnight at UTC+8, and the two are joined by
        // ----.
        fun midnight(d: LocalDate) = d.atStartOfDay(ZoneOffset.ofHours(8)).toInstant().toEpochMilli()
        await { toast() == "${midnight(today.withDayOfMonth(1))}----${midnight(today)}" }

        dialog = dateDialog()
        // Back reports 0 for both ends and removes the dialog.
        dialog.findViewById<View>(R.id.ivBack).performClick()
        await { toast() == "0----0" }
        assertTrue(lab.supportFragmentManager.fragments.none { it is DateSelectDialogFragment })
    }

    @Test
    fun dateDialogRunsFromJune2019ToThisMonthAndKeepsFutureDaysOut() {
        val dialog = dateDialog()
        val months = dialog.findViewById<RecyclerView>(R.id.calendarView).adapter!!.itemCount
        val now = YearMonth.now()
        // Counts June 2019 through this month inclusive; a year after 2019, in month 3, that gives
        // 12 + 3 - 6 + 1 = 10.
        assertEquals((now.year - 2019) * 12 + now.monthValue - 6 + 1, months)
        cells(dialog, 0)
        val first = dialog.findViewById<RecyclerView>(R.id.calendarView).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("6月", text(first, R.id.monthText))
        assertEquals("2019", text(first, R.id.yearText))

        val today = LocalDate.now().dayOfMonth
        val grey = ContextCompat.getColor(lab, R.color.font_color_fourth)
        // Every numbered day after today in the current month is drawn in font_color_fourth; blank
        // cells are left out of the check.
        assertTrue(cells(dialog, months - 1).map { it.day() }.filter { it.text.isNotEmpty() && it.text.toString().toInt() > today }.all { it.currentTextColor == grey })
        cells(dialog, months - 1).last().performClick() // after today: no start
        assertEquals(lab.getString(R.string.select_start_date), text(dialog, R.id.tvTitle))
        // With no start picked, OK stays disabled.
        assertFalse(dialog.findViewById<View>(R.id.btnOk).isEnabled)

        // a start, then an earlier day: the earlier day starts the range anew
        cells(dialog, months - 2).day(20).performClick()
        // 10 is before the start 20, so it becomes the new start and the title asks for the end
        // date.
        cells(dialog, months - 2).day(10).performClick()
        assertEquals(lab.getString(R.string.select_end_date), text(dialog, R.id.tvTitle))
        cells(dialog, months - 2).day(12).performClick()
        // 10 through 12 inclusive counts 3 days.
        assertEquals("已选  3  天", text(dialog, R.id.tvDateCount))
        assertTrue(dialog.findViewById<View>(R.id.btnOk).isEnabled)
    }

    @Test
    fun printDialogCopiesOrSharesThePrintLink() {
        tap("打印")
        val print = lab.supportFragmentManager.fragments.filterIsInstance<PrintDialogFragment>().single().requireView()
        // The URL line shows the link after its label, and copyUrl puts the bare link into the
        // clipboard's primary clip.
        assertEquals("打印链接： https://www.qq.com", text(print, R.id.tvUrl))
        print.findViewById<View>(R.id.copyUrl).performClick()
        val clip = (lab.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://www.qq.com", clip.getItemAt(0).text.toString())

        tap("打印")
        lab.supportFragmentManager.fragments.filterIsInstance<PrintDialogFragment>().single().requireView().findViewById<View>(R.id.shareToQQ).performClick()
        var share: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first chooser intent found is
        // kept across tries instead of being read again.
        await { share = share ?: shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }; share != null }
        // The chooser wraps the share intent, whose text ends with the link.
        assertTrue(share!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://www.qq.com"))
    }

    @Test
    fun previewShowsUpToNineJpgPicturesAndAPickedImageWithItsMd5() {
        tap("图片预览")
        // Before any file exists, the preview reports that no images were found.
        assertEquals("Not found images !!", toast())
        val dir = File(SystemConst.getPicturesDir()).apply { mkdirs() }
        (1..10).forEach { File(dir, "p$it.jpg").writeText("jpg $it") }
        File(dir, "upper.JPG").writeText("JPG")
        tap("图片预览")
        val images = opened(PicturePreviewActivity::class.java).getStringArrayListExtra("images")!!
        assertEquals(9, images.size)
        assertTrue(images.all { it.startsWith("file://") && it.endsWith(".jpg") })

        tap("选择图片")
        // Picking goes through startActivityForResult with ACTION_GET_CONTENT; the result is
        // delivered by hand with p1.jpg's file URI.
        val pick = shadowOf(lab).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picked = File(dir, "p1.jpg")
        shadowOf(lab).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The MD5 of the picked file in lower case hex, two digits per byte, as the toast must
        // show it.
        val md5 = MessageDigest.getInstance("MD5").digest(picked.readBytes()).joinToString("") { "%02x".format(it) }
        await { toast() == "图片MD5：$md5" }
        // The preview opened for the picked image shows a single picture.
        val preview = Robolectric.buildActivity(PicturePreviewActivity::class.java, opened(PicturePreviewActivity::class.java)).setup().get()
        assertEquals("1/1", text(preview.window.decorView, R.id.pictureIndexView))
    }

    @Test
    fun labPageUnzipAndDownloadsGoToTheLabSetting() {
        tap("测试H5")
        val page = opened(WebViewActivity::class.java).getParcelableExtra<WebViewContract.OpenNewWebPage>("_DATA")!!
        // The page URL is the fake server's /lab path, which must also equal AppConfig.labHost.
        assertEquals(server.baseUrl + "/lab", page.url)
        assertEquals(AppConfig.labHost, page.url)

        tap("测试ZIP")
        // The toast arrives once unzipping is done, and index.html must then exist under
        // H5StaticRes.
        await { toast().startsWith("解压时间：") }
        assertTrue(File(SystemConst.getH5StaticResDir(), "H5StaticRes/index.html").isFile)

        val area = server.area<WebArea>()
        // labZips maps each zip name to its entry paths and their text, which the fake server
        // serves.
        area.labZips["baidudisk.zip"] = mapOf("voice/a.txt" to "A")
        area.labZips["officeBox.zip"] = mapOf("voice/b.txt" to "B")
        tap("语音下载和解压")
        val zips = File(SystemConst.getSoundPackTmpZipDir())
        // Both archives land in the sound pack temp zip directory.
        await { File(zips, "baidudisk.zip").isFile && File(zips, "officeBox.zip").isFile }
        await { runCatching { ZipFile(File(zips, "officeBox.zip")).use { it.getEntry("voice/b.txt") != null } }.getOrDefault(false) } // a zip still being written does not open yet
    }

    @Test
    fun theOtherButtonsRotateShowTheirDialogsAndRunTheirDemos() {
        // Child 1 of the root view is the one whose background rotates.
        val rotating = lab.rootView.getChildAt(1)
        tap("旋转动画")
        // One tap turns it to 30 degrees.
        assertEquals(30f, (rotating.background as RotateBitmapDrawable).degrees)

        tap("弹窗")
        // The popup is a RedEnvelopeFragment holding 200 under __DATA.
        assertEquals(200, lab.supportFragmentManager.fragments.filterIsInstance<RedEnvelopeFragment>().single().requireArguments().getInt("__DATA"))

        tap("Lottie动画")
        // A wait dialog shows while the animation demo runs; after 1500 ms of idling it toasts
        // Done and closes.
        val wait = ShadowDialog.getLatestDialog() as RbSettingWaitDialog
        assertTrue(wait.isShowing)
        idle(1500)
        await { toast() == "Done" }
        assertFalse(wait.isShowing)

        tap("Observable")
        await { toast() == "onNext" }

        tap("协程辅助")
        assertTrue(lab.loadingDialog().isShowing)
        // The loading dialog stays until the looper has advanced 30.5 s.
        idle(30_500)
        await { !lab.loadingDialog().isShowing }

        tap("OpenCV")
        // OpenCV starts CameraActivity.
        opened(CameraActivity::class.java)
    }
}
