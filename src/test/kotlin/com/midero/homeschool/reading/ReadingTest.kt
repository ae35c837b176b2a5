/*
 * Drives the reading-aloud screens end to end under Robolectric, against a server area seeded with
 * two texts in one list: list, sample reading, recording, score and recommendations. The helpers
 * chain: readList opens the list, sampleRead taps a row, readMain grants the microphone and opens
 * the recorder, and readAloud feeds heard text and opens the score. Robolectric does not launch
 * the activities the app starts. So open takes intents off the started queue and builds the wanted
 * activity, and each step must open screens in the order the app starts them.
 * ReadingViewModel.current() is read and set directly as state shared between screens.
 */
package com.midero.homeschool.reading

import com.midero.homeschool.AppTest
import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.fragment.RewardGotDialogFragment
import com.midero.homeschool.main.ui.view.CustomWebView
import com.midero.homeschool.main.viewmodel.VipStudyViewModel
import com.midero.homeschool.prestudy.ui.voiceanimation.VoiceAnimator
import com.midero.homeschool.reading.model.ReadResultBean
import com.midero.homeschool.reading.ui.activity.ReadLikeListActivity
import com.midero.homeschool.reading.ui.activity.ReadListActivity
import com.midero.homeschool.reading.ui.activity.ReadMainActivity
import com.midero.homeschool.reading.ui.activity.ReadResultActivity
import com.midero.homeschool.reading.ui.activity.SampleReadActivity
import com.midero.homeschool.reading.ui.fragment.ReadCompleteDialogFragment
import com.midero.homeschool.reading.viewmodel.ReadingViewModel
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.view.SlidingView
import com.unisound.edu.oraleval.sdk.sep15.OralEvalSDKFactory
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import server.ReadingArea
import java.time.Duration

/** Reading aloud: the list, the sample reading, read aloud, its score, the recommended readings. */
@RunWith(RobolectricTestRunner::class)
class ReadingTest : AppTest() {
    /**
     * A getter, so every use asks the server for the reading area again rather than keeping one
     * from construction.
     */
    private val area get() = server.area<ReadingArea>()
    /**
     * Each read of the app's started queue removes the intent it returns, so intents for other
     * classes seen while waiting are kept here for a later open call instead of being lost.
     */
    private val started = ArrayList<Intent>()
    /**
     * Two lines of the first text; joined with no separator they form the perfect reading used by
     * readAloud and by the scoring test.
     */
    private val poem = listOf("床前明月光，疑是地上霜。", "举头望明月，低头思故乡。")
    /**
     * Text ids returned by the server area in setUp: first is the opening row, second the last
     * row, with no text after it.
     */
    private lateinit var first: String
    private lateinit var second: String

    @Before
    fun setUp() {
        // Every shadowed MediaPlayer reports a 3000 ms duration and no preparation delay, which is
        // why the sample's end label reads 00:03.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        // Both texts share list L1 and content C1, so the list shows two rows and finishing both
        // completes C1.
        first = area.addReadText("L1", "C1", "静夜思", poem, "http://audio/1.mp3")
        second = area.addReadText("L1", "C1", "春晓", listOf("春眠不觉晓，处处闻啼鸟。"), "http://audio/2.mp3")
        VipStudyViewModel.current().curSelContent = VipStudyViewModel.StudyContent().apply { id = "C1" }
    }

    /**
     * On each try this moves any newly started intent into started, until one for cls has been
     * seen. It then builds and sets up the activity from the first match and removes it, so a
     * second open of the same class waits for a fresh start.
     */
    private fun <T : Activity> open(cls: Class<T>): ActivityController<T> {
        await { shadowOf(app).nextStartedActivity?.let { started += it }; started.any { it.component?.className == cls.name } }
        return Robolectric.buildActivity(cls, started.first { it.component?.className == cls.name }.also { started.remove(it) }).setup()
    }

    /**
     * A bare, set-up BaseActivity, used only as the caller of the screens' static start methods.
     */
    private fun host() = Robolectric.buildActivity(BaseActivity::class.java).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.image(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
    private fun Activity.web() = findViewById<CustomWebView>(R.id.webContent)
    /**
     * Empty string when nothing was evaluated, so the string checks in the tests never meet null.
     */
    private fun Activity.js() = shadowOf(web()).lastEvaluatedJavascript ?: ""
    /**
     * The cast throws if the newest dialog is not an AlertDialog.
     */
    private fun dialogButton(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()

    private fun readList(): ActivityController<ReadListActivity> {
        ReadListActivity.start(host(), "L1", "C1")
        // Waits for both rows to be laid out, because row clicks need the child views to exist.
        return open(ReadListActivity::class.java).also { c -> await { c.get().findViewById<RecyclerView>(R.id.lvContent).childCount == 2 } }
    }

    private fun sampleRead(row: Int = 0): SampleReadActivity {
        readList().get().findViewById<RecyclerView>(R.id.lvContent).getChildAt(row).performClick()
        // The page's title-info call comes before playback: the tests await the playing icon only
        // after it.
        return open(SampleReadActivity::class.java).get().also { it.web().bridge.setTitleInfo("{}") }
    }

    private fun readMain(): ReadMainActivity {
        sampleRead().click(R.id.llRead)
        // Granted after the read click but before open builds ReadMainActivity, so the new screen
        // is created with the microphone allowed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return open(ReadMainActivity::class.java).get()
    }

    private fun readAloud(heard: String): ReadResultActivity {
        val main = readMain()
        // Start, idle so recording begins, hear the text, idle to deliver it, then the second
        // click stops recording and leads to the score screen.
        main.click(R.id.rlStarOrEnd)
        idle()
        OralEvalSDKFactory.hear(heard, 60)
        idle()
        main.click(R.id.rlStarOrEnd)
        return open(ReadResultActivity::class.java).get()
    }

    /**
     * Marks a text as read without the screens, by calling the read-content endpoint with L1 and
     * C1 put into its URL template and the text id as the JSON body.
     */
    private fun markRead(textId: String) = HttpRequester.RequestBuilder(app, AppConfig.readContentUrl().replace("{learningListId}", "L1")
        .replace("{contentId}", "C1")).setMethod(3).setJsonBody("{\"textId\":\"$textId\"}").execute()

    @Test
    fun readListShowsProgressAndLightsTheMedalOnceAllAreRead() {
        val controller = readList()
        val list = controller.get()
        val ring = list.findViewById<com.midero.toolkit.view.CircleProgressBar>(R.id.progressMedal)
        // The ring's maximum is the number of texts, two, and nothing has been read yet.
        assertEquals(2, ring.maxProgress)
        assertEquals(0, ring.curProgress)
        markRead(first)
        // Cycling the activity through stop and restart makes the list fetch its progress again
        // after the server changed.
        controller.pause().stop().restart().start().resume()
        await { ring.curProgress == 1 }
        // With one of two read, the ring shows 1 but the medal stays gray.
        assertEquals(R.mipmap.medal_gray, list.image(R.id.ivMedal))
        markRead(second)
        controller.pause().stop().restart().start().resume()
        await { list.image(R.id.ivMedal) == R.mipmap.medal_light }
        assertEquals(View.INVISIBLE, ring.visibility)
        await { area.completedContents == listOf("C1") }
        controller.pause().stop().restart().start().resume()
        idle()
        // Another resume still leaves exactly one reward dialog, so the reward for C1 is not shown
        // twice.
        assertEquals(1, list.supportFragmentManager.fragments.count { it is RewardGotDialogFragment })
    }

    @Test
    fun sampleReadingPlaysMarksTheTextReadAndOffersTheNext() {
        val sample = sampleRead()
        // After the page's message 44, the app answers with a script that checks for
        // window.onAppMessage and calls it with code 10 and the text's data, title included.
        sample.web().bridge.passDataToApp(44)
        assertTrue(sample.js(), sample.js().startsWith("typeof window.onAppMessage") && sample.js().contains("onAppMessage(10,") && sample.js().contains("静夜思"))
        await { sample.image(R.id.ivPlayOrPause) == R.mipmap.icon_playing }
        assertEquals("00:03", sample.text(R.id.tv_end))
        sample.click(R.id.ivPlayOrPause)
        assertEquals(R.mipmap.icon_pause, sample.image(R.id.ivPlayOrPause))
        sample.click(R.id.ivPlayOrPause)
        assertEquals(R.mipmap.icon_playing, sample.image(R.id.ivPlayOrPause))
        // Back asks for confirmation. The positive button keeps the screen open, marks the first
        // text studied and moves the current text on to the second.
        sample.onBackPressed()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(sample.isFinishing)
        await { sample.supportFragmentManager.fragments.any { it is ReadCompleteDialogFragment } }
        assertTrue(area.isStudied(first))
        assertEquals(second, ReadingViewModel.current().readBean?.id)
        (sample.supportFragmentManager.fragments.first { it is ReadCompleteDialogFragment } as ReadCompleteDialogFragment)
            .requireView().findViewById<View>(R.id.btnPositive).performClick()
        await { sample.image(R.id.ivPlayOrPause) == R.mipmap.icon_pause }
        sample.web().bridge.setTitleInfo("{}")
        await { sample.image(R.id.ivPlayOrPause) == R.mipmap.icon_playing }
        // the last text: no next one, so the retry state
        await { sample.findViewById<View>(R.id.llRetry).visibility == View.VISIBLE }
        assertTrue(area.isStudied(second))
    }

    @Test
    fun sampleReadingSeeksAndFinishLeaves() {
        // Built by hand rather than through sampleRead so that the controller is kept for
        // recreate.
        readList().get().findViewById<RecyclerView>(R.id.lvContent).getChildAt(0).performClick()
        val controller = open(SampleReadActivity::class.java)
        val sample = controller.get().also { it.web().bridge.setTitleInfo("{}") }
        await { sample.image(R.id.ivPlayOrPause) == R.mipmap.icon_playing }
        val bar = sample.findViewById<SeekBar>(R.id.progress)
        // Calls the seek listener in the order a user drag would reach it, start, then progress,
        // then stop, so the player seeks to 2000 ms.
        shadowOf(bar).onSeekBarChangeListener.run { onStartTrackingTouch(bar); bar.progress = 2000; onStopTrackingTouch(bar) }
        assertEquals("00:02", sample.text(R.id.tv_current))
        // From 2000 ms, playback runs on to the 3000 ms end, and reaching the end brings up the
        // complete dialog.
        await { sample.aliVodPlayerHelper.getCurrentPosition() >= 2000 }
        await { sample.supportFragmentManager.fragments.any { it is ReadCompleteDialogFragment } }
        val again = controller.recreate().get()   // e.g. the screen turned: the dialog comes back with the page
        val dialog = again.supportFragmentManager.fragments.first { it is ReadCompleteDialogFragment } as ReadCompleteDialogFragment
        assertEquals(again.getString(R.string.play_done), dialog.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        dialog.requireView().findViewById<View>(R.id.btnNegative).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun readAloudAsksForTheMicrophoneRecordsAndOpensTheScore() {
        sampleRead().click(R.id.llRead)
        val main = open(ReadMainActivity::class.java).get()
        // Without the permission, the screen asks for the microphone when it is created, and a
        // start click leaves it idle.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        main.click(R.id.rlStarOrEnd)
        assertEquals("开始朗读", main.text(R.id.tvOption))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val text = ReadingViewModel.current().readBean!!
        val reading = text.reading
        text.reading = listOf(" ")   // nothing the evaluation can score: it answers with an error
        main.click(R.id.rlStarOrEnd)
        idle()
        // After the evaluation error, the label is back at its idle text and the left voice
        // animation is hidden.
        assertEquals("开始朗读", main.text(R.id.tvOption))
        assertEquals(View.GONE, main.findViewById<View>(R.id.voiceLeft).visibility)
        text.reading = reading
        main.click(R.id.rlStarOrEnd)
        assertEquals("读完了", main.text(R.id.tvOption))
        idle()
        OralEvalSDKFactory.hear("床前明月光", 80)
        idle()
        assertEquals(4f, main.findViewById<VoiceAnimator>(R.id.voiceLeft).level)
        // Back during recording asks first. The positive button does not finish the screen, and
        // the next click still ends the recording.
        main.onBackPressed()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(main.isFinishing)
        main.click(R.id.rlStarOrEnd)
        open(ReadResultActivity::class.java)
        // Stopping opens the score screen and finishes the recorder; the stored result has one
        // line per poem line and a .wav recording URL.
        assertTrue(main.isFinishing)
        val result = ReadingViewModel.current().userReadResult!!
        assertEquals(2, result.result!!.getAsJsonArray("lines").size())
        assertTrue(result.resultUrl!!.endsWith(".wav"))
    }

    @Test
    fun readingScoreRatesSendsTheAnswerPlaysTheRecordingAndReturns() {
        val result = readAloud(poem.joinToString(""))
        assertEquals(R.mipmap.result_img_excellent, result.image(R.id.ivResult))
        assertEquals("读得太棒了，字正腔圆！", result.text(R.id.resultInfoRatingStr))
        // Message 45 makes the app send code 11 with the answer to the page, and the server
        // records one result for the first text.
        result.web().bridge.passDataToApp(45)
        assertTrue(result.js().contains("onAppMessage(11,") && result.js().contains("answer") && result.js().contains("静夜思"))
        await { area.readResults.size == 1 }
        assertEquals(first, area.readResults[0]["textId"])
        // The recording plays for the 3000 ms media duration, so the status label flips to its
        // stop text and back again.
        result.click(R.id.btnPlayRecord)
        await { result.text(R.id.tvPlayStatus) == "停止播放" }
        await { result.text(R.id.tvPlayStatus) == "播放录音" }
        result.click(R.id.tvNext)
        open(ReadListActivity::class.java)
        assertTrue(result.isFinishing)
    }

    @Test
    fun readingScoreImageNeedsBothAveragesAtSeventy() {
        // The image needs both averages at 70. Rows [80,60] and [60,80] average 70 for
        // pronunciation and 70 for fluency, giving excellent. Rows [70,70] and [70,69] average 70
        // and 69.5, giving fighting. The total score is 70 in both, so only the lines decide.
        for ((lines, image) in listOf("[[80,60],[60,80]]" to R.mipmap.result_img_excellent, "[[70,70],[70,69]]" to R.mipmap.result_img_fighting)) {
            // Turns each pair into a line object of pronunciation and fluency, inside a result
            // whose total score is 70.
            val json = JsonParser.parseString(lines).asJsonArray.joinToString(",", "{\"score\":70,\"lines\":[", "]}") {
                "{\"pronunciation\":${it.asJsonArray[0]},\"fluency\":${it.asJsonArray[1]}}"
            }
            ReadingViewModel.current().userReadResult = ReadResultBean().apply { result = JsonParser.parseString(json).asJsonObject }
            ReadResultActivity.start(host())
            assertEquals(lines, image, open(ReadResultActivity::class.java).get().image(R.id.ivResult))
        }
    }

    @Test
    fun recommendedReadingsPlayChangeBatchAndCloseWhenSlidAway() {
        // Four recommendations for the first text, with scores 81 to 84.
        for (i in 1..4) area.addRecommendation(first, "同学$i", 80 + i, "http://audio/r$i.mp3")
        ReadingViewModel.current().readBean = com.midero.homeschool.reading.model.ReadBean().apply { id = first }
        val board = Robolectric.buildActivity(ReadLikeListActivity::class.java).setup().get()
        val list = board.findViewById<RecyclerView>(R.id.listView)
        fun names() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }
        await { names() == listOf("同学1", "同学2", "同学3") }
        list.getChildAt(1).performClick()
        await { board.getAudioPlayController().isPlaying() }
        board.click(R.id.tvChange)
        // Changing the batch moves on by one and wraps round, giving 4, 1, 2, and it stops the
        // recording that was playing.
        await { names() == listOf("同学4", "同学1", "同学2") }
        assertFalse(board.getAudioPlayController().isPlaying())
        list.getChildAt(0).performClick()
        await { board.getAudioPlayController().isPlaying() }
        // Choosing to read it oneself opens the recorder and finishes the board.
        board.click(R.id.tvRead)
        open(ReadMainActivity::class.java)
        assertTrue(board.isFinishing)

        val again = Robolectric.buildActivity(ReadLikeListActivity::class.java).setup().get()
        val sliding = again.findViewById<SlidingView>(R.id.dirListView)
        val againList = again.findViewById<RecyclerView>(R.id.listView)
        await { againList.childCount == 3 }
        againList.getChildAt(0).performClick()
        await { again.getAudioPlayController().isPlaying() }
        val t = SystemClock.uptimeMillis()
        val range = sliding.dragRange
        // Every event shares down time t, and y grows, so this is a downward drag of the full drag
        // range: five moves over 50 ms, then a release at 300 ms.
        fun send(action: Int, y: Int, dt: Long) = sliding.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, 100f, y.toFloat(), 0))
        send(MotionEvent.ACTION_DOWN, 50, 0)
        for (i in 1..5) send(MotionEvent.ACTION_MOVE, 50 + range * i / 5, i * 10L)
        send(MotionEvent.ACTION_UP, 50 + range, 300)
        // Fifty 16 ms frames, each followed by computeScroll, let the slide settle; once it has
        // slid away, the board finishes and its audio stops.
        repeat(50) { idle(16); sliding.computeScroll() }
        assertTrue(again.isFinishing)
        assertFalse(again.getAudioPlayController().isPlaying())
    }

    @Test
    fun oralEvalStandInScoresWhatItHeardLineByLine() {
        val text = poem.joinToString("")
        // score compares the text with what was heard and returns a total plus a pronunciation and
        // a fluency for each line.
        val all = OralEvalSDKFactory.score(text, text)
        assertEquals(100, all["score"].asInt)
        assertEquals(listOf(100, 100), all["lines"].asJsonArray.map { it.asJsonObject["pronunciation"].asInt })
        // With only the first line heard, that line scores 100 and the second 0.
        val half = OralEvalSDKFactory.score(text, "床前明月光疑是地上霜")
        assertEquals(listOf(100, 0), half["lines"].asJsonArray.map { it.asJsonObject["pronunciation"].asInt })
        // Two extra characters inside the first line keep every pronunciation at 100 but lower
        // that line's fluency to 83.
        val extra = OralEvalSDKFactory.score(text, "床前明月光嗯嗯疑是地上霜举头望明月低头思故乡")
        assertEquals(listOf(100, 100), extra["lines"].asJsonArray.map { it.asJsonObject["pronunciation"].asInt })
        assertEquals(listOf(83, 100), extra["lines"].asJsonArray.map { it.asJsonObject["fluency"].asInt })
        assertEquals(0, OralEvalSDKFactory.score(text, "")["score"].asInt)
    }
}
