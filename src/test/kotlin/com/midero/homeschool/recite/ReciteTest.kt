/*
 * Drives the reciting screens under Robolectric, against a server area holding two texts in list
 * L2, content C2. One text is recited whole; the other is split into paragraphs that go through
 * part select first. The microphone is granted in setUp, and open builds each activity from the
 * intent the base class's opened returns, so steps open screens in the order the app starts them.
 * recite chains list, recitation, heard text and score screen. ReciteViewModel.currentData carries
 * the chosen text and parts between screens, and the tests read and set it directly.
 */
package com.midero.homeschool.recite

import com.midero.homeschool.AppTest
import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.view.CustomWebView
import com.midero.homeschool.recite.model.ReciteResultBean
import com.midero.homeschool.recite.ui.activity.PartSelectActivity
import com.midero.homeschool.recite.ui.activity.ReciteListActivity
import com.midero.homeschool.recite.ui.activity.ReciteMainActivity
import com.midero.homeschool.recite.ui.activity.ReciteResultActivity
import com.midero.homeschool.recite.viewmodel.ReciteViewModel
import com.unisound.edu.oraleval.sdk.sep15.OralEvalSDKFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import server.ReadingArea

/** Reciting: the recite list, part select, recite with its time limit, and its score. */
@RunWith(RobolectricTestRunner::class)
class ReciteTest : AppTest() {
    /**
     * Raises the number of await tries to 400 for this class.
     */
    override val awaitTries = 400
    private val area get() = server.area<ReadingArea>()
    /**
     * Three paragraphs of the split text, so part select offers three rows.
     */
    private val paragraphs = listOf("白日依山尽，黄河入海流。", "欲穷千里目，更上一层楼。", "登鹳雀楼，王之涣。")
    private lateinit var whole: String
    private lateinit var byPart: String

    @Before
    fun setUp() {
        // Shadowed media last 2000 ms, so playback of the recording on the score screen ends by
        // itself.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        // Granted for every test, so reciting never stops to ask for the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The last argument sets whether a text is recited by parts: the list sends the whole text
        // straight to recitation and the split one to part select.
        whole = area.addReciteText("L2", "C2", "静夜思", "李白", listOf("床前明月光，疑是地上霜。", "举头望明月，低头思故乡。"), false)
        byPart = area.addReciteText("L2", "C2", "登鹳雀楼", "王之涣", paragraphs, true)
    }

    /**
     * Builds and sets up the activity from the intent that the base class's opened gives for cls.
     */
    private fun <T : Activity> open(cls: Class<T>): T = Robolectric.buildActivity(cls, opened(cls)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.web() = findViewById<CustomWebView>(R.id.webContent)
    private fun Activity.js() = shadowOf(web()).lastEvaluatedJavascript ?: ""
    private fun Activity.row(list: Int, i: Int) = findViewById<RecyclerView>(list).getChildAt(i)

    private fun reciteList(): ReciteListActivity {
        ReciteListActivity.start(Robolectric.buildActivity(BaseActivity::class.java).setup().get(), "L2", "C2")
        // Waits for both rows to be laid out before any row is clicked.
        return open(ReciteListActivity::class.java).also { a -> await { a.findViewById<RecyclerView>(R.id.lvContent).childCount == 2 } }
    }

    private fun recite(heard: String): ReciteResultActivity {
        reciteList().row(R.id.lvContent, 0).performClick()
        val main = open(ReciteMainActivity::class.java)
        // Start, idle so recording begins, hear the text, idle to deliver it, then stop and open
        // the score screen.
        main.click(R.id.rlStarOrEnd)
        idle()
        OralEvalSDKFactory.hear(heard, 40)
        idle()
        main.click(R.id.rlStarOrEnd)
        return open(ReciteResultActivity::class.java)
    }

    @Test
    fun reciteListOpensPartSelectOrReciteByTheText() {
        val list = reciteList()
        // Rows are numbered from 1, ahead of the title.
        assertEquals("1. 静夜思", list.row(R.id.lvContent, 0).findViewById<TextView>(R.id.tvTitle).text.toString())
        // Each click sets the current text before its screen opens.
        list.row(R.id.lvContent, 1).performClick()
        open(PartSelectActivity::class.java)
        assertEquals(byPart, ReciteViewModel.currentData.reciteBean?.id)
        list.row(R.id.lvContent, 0).performClick()
        open(ReciteMainActivity::class.java)
        assertEquals(whole, ReciteViewModel.currentData.reciteBean?.id)
    }

    @Test
    fun partSelectCountsAndStoresTheSortedParagraphs() {
        reciteList().row(R.id.lvContent, 1).performClick()
        val select = open(PartSelectActivity::class.java)
        val all = select.findViewById<CheckBox>(R.id.cbAll)
        assertEquals("登鹳雀楼", select.text(R.id.tvTitle))
        // OK stays disabled until a paragraph is chosen.
        assertTrue(!select.findViewById<View>(R.id.tvOk).isEnabled)
        all.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        all.isChecked = true
        assertEquals("已选3段", select.text(R.id.tvSelect))
        // Unchecking one row also clears the all box.
        select.row(R.id.lvContent, 1).performClick()
        assertTrue(!all.isChecked)
        assertEquals("已选2段", select.text(R.id.tvSelect))
        // Worked example: from {0,2}, row 0 is dropped and row 1 added, so 2 and then 1 are
        // picked. The count is 2, and OK stores them sorted as [1,2] in both the part list and the
        // evaluation's paragraphs.
        select.row(R.id.lvContent, 0).performClick()
        select.row(R.id.lvContent, 1).performClick()
        assertEquals("已选2段", select.text(R.id.tvSelect))
        select.click(R.id.tvOk)
        assertEquals(listOf(1, 2), ReciteViewModel.currentData.partList)
        assertEquals(listOf(1, 2), ReciteViewModel.currentData.reciteBean?.evaluate?.paragraph)
        val main = open(ReciteMainActivity::class.java)
        main.web().bridge.passDataToApp(44)
        // The page data is a JSON string inside the script, hence the escaped quotes around
        // paragraph.
        assertTrue(main.js(), main.js().contains("onAppMessage(10,") && main.js().contains("paragraph\\\":[1,2]"))
    }

    @Test
    fun reciteSendsThePageStartsAndStopsTheEvaluation() {
        reciteList().row(R.id.lvContent, 0).performClick()
        val main = open(ReciteMainActivity::class.java)
        main.web().bridge.passDataToApp(44)
        // A whole text sends no paragraph field.
        assertTrue(main.js().contains("onAppMessage(10,") && main.js().contains("静夜思") && !main.js().contains("paragraph"))
        // Message 80 with show false hides the guide; show true shows it again with the tip.
        main.web().bridge.passDataToApp(80, "{\"show\":false}")
        idle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.flGuide).visibility)
        main.web().bridge.passDataToApp(80, "{\"show\":true}")
        idle()
        assertEquals("忘记了可以看看提示", main.text(R.id.tvTip))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.flGuide).visibility)
        // Starting sends code 40 to the page, hides the guide and switches the label.
        main.click(R.id.rlStarOrEnd)
        assertTrue(main.js().contains("onAppMessage(40,"))
        assertEquals(View.GONE, main.findViewById<View>(R.id.flGuide).visibility)
        assertEquals("背完了", main.text(R.id.tvOption))
        idle()
        OralEvalSDKFactory.hear("床前明月光疑是地上霜举头望明月低头思故乡", 60)
        main.click(R.id.rlStarOrEnd)
        val result = open(ReciteResultActivity::class.java)
        // The score screen gets its result as a parcelable extra under __DATA; hearing the full
        // text scores 100.
        val bean = result.intent.getParcelableExtra<ReciteResultBean>("__DATA")!!
        assertTrue(bean.result, bean.result.contains("\"score\":100"))
    }

    @Test
    fun reciteStopsAtTenMinutesAndCanRetry() {
        reciteList().row(R.id.lvContent, 0).performClick()
        val main = open(ReciteMainActivity::class.java)
        // The private elapsed-time field is set by reflection to one second under ten minutes, so
        // the limit is reached within a second.
        val usedTime = ReciteMainActivity::class.java.getDeclaredField("usedTime").apply { isAccessible = true }
        val text = ReciteViewModel.currentData.reciteBean!!
        val reading = text.reading
        text.reading = listOf(" ")   // nothing the evaluation can score: it answers with an error
        main.click(R.id.rlStarOrEnd)
        idle()
        // The evaluation error leaves the recitation idle.
        assertEquals("开始背诵", main.text(R.id.tvOption))
        text.reading = reading
        var before: Dialog? = null
        // Two rounds show that a recitation can be retried after the limit stopped one.
        repeat(2) {
            main.click(R.id.rlStarOrEnd)
            usedTime.setLong(main, 10 * 60 * 1000L - 1000)
            // Waits for a showing AlertDialog that is not the previous round's, so the second
            // round cannot pass on the first round's dialog.
            await { ShadowDialog.getLatestDialog().let { it is AlertDialog && it !== before && it.isShowing } }
            before = ShadowDialog.getLatestDialog()
            (before as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals("开始背诵", main.text(R.id.tvOption))
        }
        assertNotSame(null, before)
    }

    @Test
    fun reciteScoreShowsTheResultSavesItAndGoesOn() {
        val result = recite("床前明月光疑是地上霜举头望明月低头思故乡")
        // A perfect recitation gives five stars, 100.00% accuracy and smoothness, and the
        // excellent image.
        assertEquals(5f, result.findViewById<RatingBar>(R.id.resultInfoRatingView).rating)
        assertEquals("100.00%", result.text(R.id.accuracyValueView))
        assertEquals("100.00%", result.text(R.id.smoothnessValueView))
        assertEquals(R.mipmap.result_img_excellent, shadowOf(result.findViewById<ImageView>(R.id.ivResult).drawable).createdFromResId)
        // The next-button label appears once the result is saved, and the server holds that result
        // against the whole text.
        await { result.text(R.id.tvNext) == "下一篇" }
        assertEquals(whole, area.reciteResults[0]["textId"])
        result.web().bridge.passDataToApp(45)
        assertTrue(result.js().contains("onAppMessage(11,") && result.js().contains("answer"))
        // Playback of the 2000 ms recording ends by itself, and the label returns.
        result.click(R.id.btnPlayRecord)
        assertEquals("停止播放", result.text(R.id.tvPlayStatus))
        await { result.text(R.id.tvPlayStatus) == "播放录音" }
        // The next text is the split one, so part select opens and that text becomes current.
        result.click(R.id.tvNext)
        open(PartSelectActivity::class.java)
        assertEquals(byPart, ReciteViewModel.currentData.reciteBean?.id)
        result.onBackPressed()
        open(ReciteListActivity::class.java)
    }

    @Test
    fun reciteScoreOfTheLastTextCompletesToTheList() {
        // Only paragraph 0 is picked and nothing is heard, yet a result is still saved for the
        // split text.
        reciteList().row(R.id.lvContent, 1).performClick()
        val select = open(PartSelectActivity::class.java)
        select.row(R.id.lvContent, 0).performClick()
        select.click(R.id.tvOk)
        val main = open(ReciteMainActivity::class.java)
        main.click(R.id.rlStarOrEnd)
        idle()
        main.click(R.id.rlStarOrEnd)
        val result = open(ReciteResultActivity::class.java)
        // The split text is the last one, so the next button shows its completion label and leads
        // back to the list.
        await { result.text(R.id.tvNext) == "完成" }
        assertEquals(byPart, area.reciteResults[0]["textId"])
        result.click(R.id.tvNext)
        open(ReciteListActivity::class.java)
    }

    @Test
    fun reciteScoreImageNeedsNinety() {
        // With no current text set, the score screen is started from the passed result bean alone.
        ReciteViewModel.currentData.reciteBean = null
        // Worked example: a score of 90 gives the excellent image and 89 the fighting one, so the
        // threshold is 90.
        for ((score, image) in listOf(90 to R.mipmap.result_img_excellent, 89 to R.mipmap.result_img_fighting)) {
            ReciteResultActivity.start(Robolectric.buildActivity(BaseActivity::class.java).setup().get(),
                ReciteResultBean().apply { result = "{\"score\":$score,\"lines\":[{\"pronunciation\":$score,\"fluency\":$score}]}" })
            val result = open(ReciteResultActivity::class.java)
            assertEquals("$score", image, shadowOf(result.findViewById<ImageView>(R.id.ivResult).drawable).createdFromResId)
        }
    }
}
