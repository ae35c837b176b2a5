/*
 * Robolectric tests of the book-study screens, run against the test server that AppTest starts.
 * They cover the study and catalog boards, the new-word preview, the subject textbook editions,
 * the Chinese-character tool's VIP gate and math pre-study playback. Each test seeds the server's
 * BooksArea or the shared VipStudyViewModel state, then opens pages through the intents the app
 * itself starts and waits on the outcome with await. Most tests log in through UserBiz, so that
 * the server's per-phone data applies.
 */
package com.midero.homeschool.main

import com.midero.homeschool.AppTest
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.discovery.ui.activity.DirListSelActivity
import com.midero.homeschool.main.bean.StudyChapter
import com.midero.homeschool.main.bean.VipStudySubjectData
import com.midero.homeschool.main.ui.SubjectTheme
import com.midero.homeschool.main.ui.activity.MainActivity
import com.midero.homeschool.main.ui.activity.NewWordPreviewActivity
import com.midero.homeschool.main.ui.activity.StudyDirListSelActivity
import com.midero.homeschool.main.ui.activity.SubjectEditionFragment2
import com.midero.homeschool.main.ui.activity.SubjectEditionGridFragment2
import com.midero.homeschool.main.ui.activity.SubjectEditionSettingActivity
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.ui.fragment.RewardGotDialogFragment
import com.midero.homeschool.main.ui.fragment.TabPersonalFragment
import com.midero.homeschool.main.viewmodel.VipStudyViewModel
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.prestudy.ui.MathPrepareActivity
import com.midero.homeschool.studytool.ui.ChineseCharacterChapterActivity
import com.midero.homeschool.studytool.ui.ChineseCharacterDirActivity
import com.midero.homeschool.studytool.ui.view.CCSetView
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.ui.fragment.VipGetCardDialogFragment
import androidx.test.platform.app.InstrumentationRegistry
import event.SelDirEvent
import event.UserRefreshEvent
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import events.ChapterSelectEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import server.BooksArea
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BooksStudyTest : AppTest() {
    /**
     * Each await try sleeps 10 ms and moves the looper 100 ms, so 1000 tries allow about 100 s of
     * looper time against the base 300 tries' 30 s.
     */
    override val awaitTries = 1000

    /**
     * A getter, because a new server is started before each test.
     */
    private val area get() = server.area<BooksArea>()
    private val biz get() = UserBiz.getInstance()
    private val phone = "13800000011"
    private val state get() = VipStudyViewModel.current()

    @Before
    fun setUp() {
        // The result is ignored: the call only waits until UserBiz's stored-login check has
        // answered before the test goes on.
        storedLogin()
    }

    /**
     * Takes the next WebViewActivity start and returns the URL in its "_DATA" extra; it fails if
     * none arrives within await's tries.
     */
    private fun pageUrl() = opened(WebViewActivity::class.java).getParcelableExtra<WebViewContract.OpenNewWebPage>("_DATA")!!.url

    private fun RecyclerView.row(i: Int): View {
        // A list that is not attached lays out no rows, so each try measures it and lays it out
        // 1080 wide and very tall until the holder at position i exists.
        await { measure(0, 0); layout(0, 0, 1080, 100000); findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Builds the page from the intent the app really started, so the extras the caller passed
     * reach it.
     */
    private fun <T : android.app.Activity> open(cls: Class<T>) = Robolectric.buildActivity(cls, opened(cls)).setup()

    /**
     * Records the chapter and catalog selections posted on the greenrobot bus; a test that
     * registers it must unregister it.
     */
    class Seen {
        val events = ArrayList<Any>()
        @Subscribe fun on(e: ChapterSelectEvent) { events += e }
        @Subscribe fun on(e: SelDirEvent) { events += e }
    }

    private fun studyPlan(): List<StudyChapter> {
        val chapters = listOf(StudyChapter("u1", "第一单元", true), StudyChapter("c1", "第1课"), StudyChapter("c2", "第2课"))
        // The board reads the plan's chapters from key 0 of chapterMap; a copy of the list is
        // stored, so the returned chapters can be compared by identity.
        state.studySubject = VipStudySubjectData("plan1").apply { chapterMap.put(0, ArrayList(chapters)) }
        state.setCurSelChapter(chapters[1], ChapterSelectEvent(chapters[1], false))
        state.curSelContent = VipStudyViewModel.StudyContent().apply { id = "w1" }
        return chapters
    }

    @Test
    fun studyBoardPicksTheCurrentChapterAndCatalogBoardFollowsItsRules() {
        val chapters = studyPlan()
        val main = main().get()
        // Registered only after studyPlan, so no seeding event is recorded and single() below sees
        // just the click's event.
        val seen = Seen().also { EventBus.getDefault().register(it) }
        StudyDirListSelActivity.start(main)
        val board = open(StudyDirListSelActivity::class.java).get()
        val list = board.findViewById<RecyclerView>(R.id.dirListContentView)
        await { list.adapter!!.itemCount == 3 }
        // Row 1 is the chapter that studyPlan selected.
        assertTrue(list.row(1).isSelected)
        assertFalse(list.row(2).isSelected)
        list.row(2).performClick()
        assertTrue(board.isFinishing)
        assertSame(chapters[2], state.curSelChapter)
        // One click closes the board at once, moves the shared selection to that chapter and posts
        // a single event marked as coming from the user.
        assertTrue((seen.events.single() as ChapterSelectEvent).fromUser)

        StudyDirListSelActivity.start(main)
        val again = open(StudyDirListSelActivity::class.java).get()
        // A tap on the board's root view dismisses it and leaves the selection unchanged.
        again.findViewById<View>(R.id.boardRootView).performClick()
        assertTrue(again.isFinishing)
        assertSame(chapters[2], state.curSelChapter)

        // leaf -> a row, level 1 -> a heading, other levels skipped; bought marked; online != 2 disabled
        val json = """{"activeCatalogId":"l2","catalogs":[
            {"_id":"u1","name":"第一章","level":1,"isLeaf":false,"bought":false,"online":2},
            {"_id":"x","name":"第一节","level":2,"isLeaf":false,"bought":false,"online":2},
            {"_id":"l1","name":"练习一","level":3,"isLeaf":true,"bought":true,"online":2},
            {"_id":"l2","name":"练习二","level":3,"isLeaf":true,"bought":false,"online":1}]}"""
        DirListSelActivity.launch(main, json)
        val dirs = open(DirListSelActivity::class.java).get()
        val rows = dirs.findViewById<RecyclerView>(R.id.dirListContentView)
        await { rows.adapter!!.itemCount == 3 }
        // Four catalogs give three rows: the level-1 heading has one view type, the two leaves
        // share another, and the level-2 entry is dropped.
        assertEquals(listOf(65536, 131072, 131072), (0..2).map { rows.adapter!!.getItemViewType(it) })
        assertEquals("练习一  已购", (rows.row(1) as TextView).text.toString())
        assertFalse(rows.row(2).isEnabled)
        // l2 is the active catalog, so it is selected, and its online value is 1, so it is
        // disabled.
        assertTrue(rows.row(2).isSelected)
        rows.row(2).performClick()
        rows.row(0).performClick()
        // Clicks on the disabled leaf and on the heading do nothing: the page stays open.
        assertFalse(dirs.isFinishing)
        rows.row(1).performClick()
        assertEquals("l1", (seen.events.last() as SelDirEvent).id)
        // The enabled leaf posts its id and closes the page.
        assertTrue(dirs.isFinishing)
        // Unregistered so that Seen does not collect posts in later tests on the shared bus.
        EventBus.getDefault().unregister(seen)
    }

    @Test
    fun newWordPreviewOpensTheStudyPagesAndReportsCompletionOnce() {
        studyPlan()
        // The page shows the first and third values of this array, 5 and 3, as the read and write
        // counts.
        area.newWords["w1"] = intArrayOf(5, 90, 3, 120)
        val main = main().get()
        login(main, phone)
        NewWordPreviewActivity.start(main)
        val controller = Robolectric.buildActivity(NewWordPreviewActivity::class.java, opened(NewWordPreviewActivity::class.java)).setup()
        val page = controller.get()
        fun text(id: Int) = page.findViewById<TextView>(id).text.toString()
        await { text(R.id.readWordCountView) == "会认字: 5个字" }
        assertEquals("会写字: 3个字", text(R.id.writeWordCountView))
        assertEquals("未完成", text(R.id.readCompleteStatus))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.progressMedalView).visibility)
        page.findViewById<View>(R.id.btnReadView).performClick()
        val read = pageUrl()
        // Reading opens the configured study page with the content id and type 1; writing below
        // uses type 2.
        assertTrue(read, read.startsWith(AppConfig.studyPageUrl() + "?") && read.contains("contentId=w1") && read.contains("type=1"))
        page.findViewById<View>(R.id.btnWriteView).performClick()
        assertTrue(pageUrl().contains("type=2"))

        // Marks both studies of w1 as done for this phone; the last part of each key matches the
        // type values in the URLs above.
        area.studied += listOf("$phone/w1/1", "$phone/w1/2")
        // Pause and resume make the page reload its progress, which now shows both as done, the
        // lit medal and the reward dialog.
        controller.pause().resume()
        await { page.supportFragmentManager.fragments.any { it is RewardGotDialogFragment } }
        assertEquals("已完成", text(R.id.writeCompleteStatus))
        assertEquals(R.mipmap.medal_light, shadowOf(page.findViewById<ImageView>(R.id.medalView).drawable).createdFromResId)
        controller.pause().resume()
        idle(1000)
        // A second resume with everything already done must not report again: after a second of
        // looper time there is exactly one POST to the complete endpoint.
        assertEquals(1, server.requests.count { it.method == "POST" && it.path.endsWith("/study/content/w1/complete") })
    }

    @Test
    fun subjectEditionsShowTheSubjectsTextbooks() {
        area.textbooks["数学"] = JsonParser.parseString("""[{"id":"t1","name":"数学三年级上册","edition":"人教版"},
            {"id":"t2","name":"数学三年级下册","edition":"人教版"}]""").asJsonArray
        val main = main().get()
        // Drains the starts queued while MainActivity was set up, so the null check below sees
        // only what the empty-subject start does.
        while (shadowOf(app).nextStartedActivity != null) Unit
        SubjectEditionSettingActivity.start(main, "")
        await { ShadowToast.getTextOfLatestToast() == "subject is empty !" }
        // An empty subject is refused with a toast, and no page is started.
        assertNull(shadowOf(app).nextStartedActivity)

        SubjectEditionSettingActivity.start(main, "数学")
        val setting = open(SubjectEditionSettingActivity::class.java).recreate().get()   // e.g. turned: one grid, back from the saved state
        // After recreation there is exactly one grid: the restored fragment, with no second one
        // added on top of it.
        assertEquals(1, setting.supportFragmentManager.fragments.count { it is SubjectEditionGridFragment2 })
        val grid = setting.findViewById<RecyclerView>(R.id.textbookGrid)
        await { grid.adapter!!.itemCount == 2 }
        // The grid's background comes from the math subject theme.
        assertEquals(SubjectTheme.MATH.backgroundColor, (grid.background as ColorDrawable).color)
        grid.row(1).performClick()
        // Picking the second textbook shows its name in the edition fragment, which is found by
        // its tag.
        await { setting.supportFragmentManager.findFragmentByTag("SubjectEditionFragment2")?.view?.findViewById<TextView>(R.id.editionNameView)?.text == "数学三年级下册" }
        val edition = setting.supportFragmentManager.findFragmentByTag("SubjectEditionFragment2") as SubjectEditionFragment2
        edition.requireView().findViewById<View>(R.id.editionBackView).performClick()
        // The edition fragment's back view finishes the whole setting page.
        assertTrue(setting.isFinishing)
    }

    private fun openChineseCharacters(main: MainActivity): ChineseCharacterDirActivity {
        // Tab 2 is the personal tab that holds the Chinese-character entry.
        main.vBinding.bootomTabLayout.getTabAt(2)!!.view.performClick()
        idle()
        val me = main.supportFragmentManager.fragments.first { it is TabPersonalFragment }.requireView()
        idle(600) // the entry takes one tap per 500 ms
        me.findViewById<View>(R.id.toChineseCharacter).performClick()
        return open(ChineseCharacterDirActivity::class.java).get()
    }

    @Test
    fun chineseCharacterToolKeepsItsVipGate() {
        val main = main().get()
        login(main, phone)
        area.noVipOffer += phone
        val unsupported = openChineseCharacters(main)
        // With no VIP offer for this phone, the tool reports that it is unsupported and closes
        // itself after a second.
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.cc_not_support) }
        idle(1000)
        assertTrue(unsupported.isFinishing)

        area.noVipOffer -= phone
        val notVip = openChineseCharacters(main)
        // With an offer but no VIP, a get-card dialog appears once its view exists.
        await { notVip.supportFragmentManager.fragments.any { it is VipGetCardDialogFragment && it.view != null } }
        val card = notVip.supportFragmentManager.fragments.first { it is VipGetCardDialogFragment }.requireView()
        card.findViewById<View>(R.id.tvOk).performClick()
        assertTrue(pageUrl().startsWith(AppConfig.getHomeUrl()))
        assertFalse(notVip.isFinishing)
        card.findViewById<View>(R.id.ivClose).performClick()
        // OK opens the home web page while the tool stays open; close finishes the tool.
        assertTrue(notVip.isFinishing)
        // once destroyed, a later refresh checks no VIP status for it (the check's request made at once)
        with(InstrumentationRegistry.getInstrumentation()) { callActivityOnPause(notVip); callActivityOnStop(notVip); callActivityOnDestroy(notVip) }
        // The count before the refresh: any status check made for the destroyed page would show up
        // as a difference.
        val asked = server.requests.count { it.path == "/api/vip/status" }
        // With the trampoline scheduler, io work runs inline during post, so any request would
        // already be counted at the check; the handler is reset in finally so later tests keep the
        // normal io scheduler.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try { EventBus.getDefault().post(UserRefreshEvent()) } finally { RxJavaPlugins.setIoSchedulerHandler(null) }
        assertEquals(asked, server.requests.count { it.path == "/api/vip/status" })
        // The gated visits made no Chinese-character request either.
        assertTrue(server.requests.none { it.path.contains("chinese-character") })

        // VIP: the filter is loaded; a first visit (no grade/volume kept) asks for them
        server.setVip(phone, true)
        // The options map grade "3" to volume "上册" and then to the book id cc31; cc31's catalog is
        // one heading and one lesson of three characters.
        area.ccOptions.add("3", JsonObject().apply { add("上册", JsonObject().apply { addProperty("id", "cc31") }) })
        area.ccCatalogs["cc31"] = JsonParser.parseString("""{"info":{"name":"识字三上","cover":""},"catalogs":[
            {"_id":"u1","name":"第一单元","level":1},{"_id":"l1","name":"天地人","level":2,"words":["天","地","人"]}]}""").asJsonObject
        val vip = openChineseCharacters(main)
        await { vip.supportFragmentManager.fragments.any { it is CCSetView && it.view != null } }
        val set = vip.supportFragmentManager.fragments.first { it is CCSetView }.requireView()
        set.findViewById<ViewGroup>(R.id.ccGradeGroup).getChildAt(0).performClick()
        set.findViewById<ViewGroup>(R.id.ccVolumeGroup).getChildAt(0).performClick()
        // Picks the first grade and the first volume, which the seeding makes grade 3 and its one
        // volume, then confirms.
        set.findViewById<View>(R.id.ccSetOkView).performClick()
        val list = vip.findViewById<RecyclerView>(R.id.listView)
        // Both catalog entries, the heading and the lesson, are listed.
        await { list.adapter!!.itemCount == 2 }
        assertEquals("三年级·上册", vip.findViewById<TextView>(R.id.tvSelContentInfo).text.toString())
        list.row(1).performClick()
        val chapter = open(ChineseCharacterChapterActivity::class.java).get()
        // The lesson row opens its chapter page with one view per word.
        assertEquals(3, chapter.findViewById<ViewGroup>(R.id.ccWordGroup).childCount)

        // a later visit goes straight to the kept book's catalog list
        vip.finish()
        // finish() alone leaves the earlier page undestroyed; ClosesActivities tears it down after
        // the test.
        val again = openChineseCharacters(main)
        await { again.findViewById<RecyclerView>(R.id.listView).adapter!!.itemCount == 2 }
        assertTrue(again.supportFragmentManager.fragments.none { it is CCSetView })
    }

    @Test
    fun mathPreStudyPlaysShowsItsTimesAndRewardsTheFirstCompletion() {
        val video = AppConfig.host + "/media/pre1.mp4"
        // ShadowMediaPlayer can prepare only registered sources: this one lasts 4000 ms and has no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), ShadowMediaPlayer.MediaInfo(4000, 0))
        // Four seconds of media: images at 0 s and 2 s, and the tutor text at 3 s.
        area.preStudies["m1"] = JsonParser.parseString("""{"basicInfo":{"title":"认识分数","intro":"把一个整体平均分"},
            "media":{"url":"$video","duration":4,"images":[{"url":"","startAt":0},{"url":"","startAt":2}],
            "tutor":{"appearAt":3,"content":"想一想","imgUrl":""}}}""").asJsonObject
        // The shared current content is set to m1, the same id that is passed to launch.
        state.curSelContent = VipStudyViewModel.StudyContent().apply { id = "m1" }
        val main = main().get()
        login(main, phone)
        MathPrepareActivity.launch(main, "plan1", "m1")
        val page = open(MathPrepareActivity::class.java).get()
        fun text(id: Int) = page.findViewById<TextView>(id).text.toString()
        await { text(R.id.tvTitle) == "认识分数" }
        assertEquals("把一个整体平均分", text(R.id.tvInfo))
        assertEquals("时长：00:04", text(R.id.tvDuration))
        // The 4-second duration appears as 00:04 and also sets the progress ring's maximum to 4.
        await { page.findViewById<com.midero.toolkit.view.CircleProgressBar>(R.id.progress).maxProgress == 4 }

        page.onBackPressed()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Back before playing brings up a confirm dialog, and its positive button keeps the page
        // open.
        assertFalse(page.isFinishing)

        page.findViewById<View>(R.id.llPlay).performClick()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.llControl).visibility)
        val tutor = page.findViewById<TextView>(R.id.tvTutor)
        // Each try moves the looper a further 500 ms on top of await's own 100 ms, until the tutor
        // shows at about 3 s.
        await { idle(500); tutor.visibility == View.VISIBLE }
        assertEquals("想一想", tutor.text.toString())
        await { idle(500); page.supportFragmentManager.fragments.any { it is RewardGotDialogFragment } }
        // At the end the reward dialog appears and the play button is shown again.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.llPlay).visibility)
        await { server.requests.any { it.method == "POST" && it.path.endsWith("/study/content/m1/complete") } }
        page.onBackPressed()
        // Once playback has completed, back closes the page directly.
        assertTrue(page.isFinishing)
    }

    @Test
    fun mathPreStudyWithoutDurationOrImagesStillShows() {
        // No duration, intro or images, and an empty image list.
        area.preStudies["m2"] = JsonParser.parseString("""{"basicInfo":{"title":"认识图形"},"media":{"images":[]}}""").asJsonObject
        // A bare BaseActivity is enough to host the login and the launch.
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        login(host, phone)
        MathPrepareActivity.launch(host, "plan1", "m2")
        val page = open(MathPrepareActivity::class.java).get()
        await { page.findViewById<TextView>(R.id.tvTitle).text.toString() == "认识图形" }
        // A missing duration is shown as 00:00.
        assertEquals("时长：00:00", page.findViewById<TextView>(R.id.tvDuration).text.toString())
    }
}
