/*
 * Exercises the app's media features under Robolectric against StandInServer's media area. It
 * covers the album player PlayMainActivity with MusicService, lyric parsing and the lyric board,
 * VIP-locked audio, MicroLessonActivity with its web page, and VideoPlayerActivity. The host has
 * no media session service, so sessionService plugs a reflective proxy into MediaSessionManager.
 * The proxy routes controller commands to the session callback and pushes state, metadata and
 * extras back to registered controller callbacks. musicService binds MusicService for App's media
 * browser. ShadowMediaPlayer plays the addresses registered by track, and players collects every
 * player made, so tests can check what plays.
 */
package com.midero.homeschool.mediaplayer

import com.midero.homeschool.AppTest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media.MediaBrowserServiceCompat
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.App
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.discovery.biz.VideoHistoryRepository
import com.midero.homeschool.main.ui.activity.AboutActivity
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.ui.view.CustomWebView
import com.midero.homeschool.main.viewmodel.VipStudyViewModel
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.feedbackcenter.activity.FAQFeedbackActivity
import com.midero.homeschool.feedbackcenter.bean.FAQPreBean
import com.midero.homeschool.mediaplayer.activity.MicroLessonActivity
import com.midero.homeschool.mediaplayer.activity.PlayMainActivity
import com.midero.homeschool.mediaplayer.activity.VideoPlayerActivity
import com.midero.homeschool.mediaplayer.bean.VideoInfo
import com.midero.homeschool.mediaplayer.bean.canPlay
import com.midero.homeschool.mediaplayer.lrc.LrcParse
import com.midero.homeschool.mediaplayer.lrc.LrcView
import com.midero.homeschool.mediaplayer.utils.DisplayUtils
import com.midero.homeschool.mediaplayer.view.AliyunPlayerView
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.ui.activity.LoginActivity
import com.midero.mediaplayer.MusicService
import com.midero.mediaplayer.model.AudioInfo
import com.midero.toolkit.util.dpToPx
import j5.UrlEvent
import java.lang.reflect.Proxy
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import payment.PayResultEvent
import server.MediaArea

/**
 * The shadows list puts PlatformMediaController in place, so the framework's own MediaController
 * code runs over the proxied session service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaTest.PlatformMediaController::class])
class MediaTest : AppTest() {
    /** The platform's own MediaController (Robolectric's default one answers only what a test sets). */
    @Implements(MediaController::class)
    class PlatformMediaController

    /**
     * The server's media catalog, taken fresh in setUp. Tests add products, audios and videos to
     * it and read back now-playing and sales-pack reports.
     */
    private lateinit var media: MediaArea
    /**
     * Every shadow made for a new MediaPlayer, in creation order, so last() is the most recently
     * made player.
     */
    private val players = ArrayList<ShadowMediaPlayer>()
    private val phone = "13800000012"

    @Before
    fun setUp() {
        media = server.area()
        // Installed before any page or service makes a media session, so every session goes
        // through the proxy.
        sessionService()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        storedLogin()   // the login this app keeps (none), and no VIP status left from another test
        UserBiz.getInstance().getVipStatusLiveData().value = null
    }

    /** A media address the shadow player knows: it prepares at once and lasts [ms]. */
    private fun track(name: String, ms: Int) = "http://media.test/$name".also {
        // Returns the address itself, so it can go straight into the catalog as the track or video
        // URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(ms, 0))
    }

    /**
     * The system's media session service, which the host has not: each session's controller commands reach the
     * session's callback, and its state, metadata and extras reach the controllers' callbacks.
     */
    private fun sessionService() {
        // The framework's hidden binder interfaces are looked up by name, since they cannot be
        // referenced directly.
        fun type(name: String) = Class.forName("android.media.session.$name")
        // Builds a java.lang.reflect.Proxy for one binder interface. asBinder always returns the
        // same Binder. When handler answers null, boolean, int, long and float methods get false,
        // 0, 0L and 0f, so unboxing does not throw for calls the handler ignores.
        fun proxy(type: Class<*>, handler: (String, Array<Any?>) -> Any?): Any {
            val binder = Binder()
            return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
                if (m.name == "asBinder") binder else handler(m.name, a ?: arrayOf()) ?: when (m.returnType) {
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    java.lang.Float.TYPE -> 0f
                    else -> null
                }
            }
        }
        // The manager's private mService is replaced by the proxy; only createSession is answered,
        // and every other call gets the defaults.
        val manager = app.getSystemService(MediaSessionManager::class.java)
        ReflectionHelpers.setField(manager, "mService", proxy(type("ISessionManager")) { name, a ->
            if (name != "createSession") return@proxy null
            // a[1] is the session's callback; commands from controllers are delivered to it.
            val callback = a[1]
            // Each created session keeps its own controller callbacks and last-set values,
            // captured by the two proxies built below.
            val listeners = ArrayList<Any>()
            val state = HashMap<String, Any?>()
            // Any other controller call becomes the like-named ISessionCallback method, for
            // example play to onPlay and sendCustomAction to onCustomAction. It is called with the
            // first argument, this process's pid and uid, then the remaining arguments.
            val controller = proxy(type("ISessionController")) { n, b ->
                when {
                    // registerCallback passes the callback second and unregisterCallback passes it
                    // first, hence the different indexes.
                    n == "registerCallback" -> listeners.add(b[1]!!)
                    n == "unregisterCallback" -> listeners.remove(b[0])
                    n == "getPackageName" -> app.packageName
                    // Getters such as getPlaybackState read back what the session last set under
                    // the same key, and null if it was never set.
                    n.startsWith("get") -> state[n.removePrefix("get")]
                    else -> type("ISessionCallback").methods.find { it.name == if (n == "sendCustomAction") "onCustomAction" else "on" + n.replaceFirstChar(Char::uppercase) }
                        ?.invoke(callback, b[0], Process.myPid(), Process.myUid(), *b.copyOfRange(1, b.size))
                }
            }
            // This ISession proxy is what createSession returns, and its getController hands out
            // the controller proxy above.
            proxy(type("ISession")) { n, b ->
                if (n == "getController") return@proxy controller
                val key = n.removePrefix("set")
                // Only these three setters are stored and broadcast: setPlaybackState is saved
                // under PlaybackState, and each listener gets onPlaybackStateChanged. toList
                // copies the listeners, so a callback that unregisters does not disturb the loop.
                if (n in listOf("setPlaybackState", "setMetadata", "setExtras")) {
                    state[key] = b[0]
                    val on = type("ISessionControllerCallback").methods.first { it.name == "on${key}Changed" }
                    listeners.toList().forEach { on.invoke(it, b[0]) }
                }
                null
            }
        })
    }

    /** MusicService, bound as the system binds it to App.mediaBrowser. */
    private fun musicService(): MusicService {
        // Maps this uid to the app's package, because MediaBrowserServiceCompat checks the
        // connecting package against the caller's uid.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        // Binding to MusicService's component now hands back this instance's browser binder, so
        // App.mediaBrowser connects to it without a real service start.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java),
            service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        return service
    }

    /**
     * session throws when no token has arrived yet, while state and playingId return null in that
     * case.
     */
    private fun session() = MediaControllerCompat(app, (app as App).sessionToken!!)
    private fun state() = (app as App).sessionToken?.let { session().playbackState?.state }
    private fun playingId() = (app as App).sessionToken?.let { session().metadata?.description?.mediaId }

    /** A page of the app that the players are opened from. */
    private fun host(): BaseActivity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    private fun <T : android.app.Activity> started(cls: Class<T>, start: () -> Unit): ActivityController<T> {
        start()
        // The intent opened returns is used to build the page by hand, and idle then lets its
        // start-up work run.
        return Robolectric.buildActivity(cls, opened(cls)).setup().also { idle() }
    }

    private fun <T : android.app.Activity> page(cls: Class<T>, start: () -> Unit): T = started(cls, start).get()

    private fun webUrl(cls: Class<*>) = opened(cls).getParcelableExtra<WebViewContract.OpenNewWebPage>("_DATA")!!.url

    private fun BaseActivity.click(id: Int) {
        // Gives the page 600 ms of looper time before the tap, then runs whatever the tap posted.
        idle(600)
        findViewById<View>(id).performClick()
        idle()
    }

    private fun PlayMainActivity.row(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.playList)
        // A RecyclerView has no rows until it is laid out, so a 1080 by 1920 pass is forced for
        // the view holder at position to exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(a: BaseActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Taps the positive button of the dialog now showing. */
    private fun confirm() {
        // Waits until the latest dialog is a showing AlertDialog; earlier dialogs are not looked
        // at.
        await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun albumPlayerPlaysTheCatalogThroughMusicService() {
        media.addProduct("p1", "儿歌专辑")
        // A 3000 ms track with two lyric lines, tagged at 0 s and at 1.5 s.
        val first = media.addAudio("p1", "第一单元", "小星星", track("1.mp3", 3000), 3, "[00:00.00]一闪一闪\n[00:01.50]亮晶晶")
        val second = media.addAudio("p1", "第一单元", "两只老虎", track("2.mp3", 20000), 20)
        musicService()
        // The page opens for product p1, and playback starts with the first track with no tap.
        val page = page(PlayMainActivity::class.java) { PlayMainActivity.start(host(), "p1") }
        await { state() == PlaybackStateCompat.STATE_PLAYING && playingId() == first }
        assertEquals("儿歌专辑", text(page, R.id.tvAlbumTitle))
        assertEquals("共2集", text(page, R.id.tvCount))
        // The total time 00:23 is the listed lengths 3 and 20 added, and the count label reflects
        // the two audios.
        assertEquals("00:23", text(page, R.id.tvTime))
        // Three adapter items for two audios, so the list holds one item besides the tracks.
        assertEquals(3, page.findViewById<RecyclerView>(R.id.playList).adapter!!.itemCount)
        // The server is told which track is now playing for the product.
        await { media.nowPlaying("", "p1") == first }
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty())

        val lrc = page.findViewById<LrcView>(R.id.lrc_list_view)
        assertEquals(0, ReflectionHelpers.getField<Int>(lrc, "index"))
        page.findViewById<SeekBar>(R.id.progress).let { bar ->
            bar.progress = 1600
            // Setting progress alone does not seek; onStopTrackingTouch is invoked as releasing
            // the thumb would.
            ReflectionHelpers.callInstanceMethod<Any>(bar, "onStopTrackingTouch")
        }
        await { ReflectionHelpers.getField<Int>(lrc, "index") == 1 }

        // Each tap steps the speed, here from 1.0 to 1.2 and then to 0.8, and the session's
        // playback state must report the same speed.
        page.click(R.id.llSpeed)
        assertEquals("1.2x", text(page, R.id.tvSpeed))
        await { session().playbackState.playbackSpeed == 1.2f }
        page.click(R.id.llSpeed)
        assertEquals("0.8x", text(page, R.id.tvSpeed))
        await { session().playbackState.playbackSpeed == 0.8f }

        idle(2000)   // the first track ends: the next one plays
        await { playingId() == second && state() == PlaybackStateCompat.STATE_PLAYING }
        page.click(R.id.ivNext)
        // On the last track, next only shows a toast; previous on the first track does the same.
        assertEquals("已经是最后一首了", ShadowToast.getTextOfLatestToast())
        page.click(R.id.ivPrevious)
        await { playingId() == first }
        page.click(R.id.ivPrevious)
        assertEquals("已经是第一首了", ShadowToast.getTextOfLatestToast())

        // Item 2 is the second track, so its status button makes it play.
        page.row(2).findViewById<View>(R.id.iv_status).performClick()
        await { playingId() == second && state() == PlaybackStateCompat.STATE_PLAYING }
        page.click(R.id.ivPlayOrPause)
        await { state() == PlaybackStateCompat.STATE_PAUSED }
    }

    @Test
    fun albumPlayerBarAndLyricsFollowAPlayingTrack() {
        media.addProduct("p9", "故事专辑")
        // Ten lyric lines, one per second from 00:00 to 00:09, over a 10 s track.
        media.addAudio("p9", "", "故事", track("9.mp3", 10000), 10, (0..9).joinToString("\n") { "[00:0$it.00]第${it}句" })
        musicService()
        val page = page(PlayMainActivity::class.java) { PlayMainActivity.start(host(), "p9") }
        await { state() == PlaybackStateCompat.STATE_PLAYING }
        val lrc = page.findViewById<LrcView>(R.id.lrc_list_view)
        val bar = page.findViewById<SeekBar>(R.id.progress)
        val line = ReflectionHelpers.getField<Int>(lrc, "index")
        val position = bar.progress
        idle(3000)   // the track plays on with no change of state
        // After 3 s of looper time, the bar must have moved at least 2000 ms and the lyric at
        // least two lines, which leaves slack for polling delays.
        assertTrue(bar.progress >= position + 2000)
        assertTrue(ReflectionHelpers.getField<Int>(lrc, "index") >= line + 2)
    }

    @Test
    fun albumPlayerShowsTheEmptyStateAndRefreshes() {
        musicService()
        val page = page(PlayMainActivity::class.java) { PlayMainActivity.start(host(), "p2") }
        // Product p2 does not exist yet, so the empty view shows; after the product is added,
        // refresh loads its title with zero tracks.
        await { page.findViewById<View>(R.id.llEmpty).visibility == View.VISIBLE }
        media.addProduct("p2", "新专辑")   // a product with no audios yet
        page.click(R.id.btnRefresh)
        await { text(page, R.id.tvAlbumTitle) == "新专辑" }
        assertEquals("共0集", text(page, R.id.tvCount))
        assertEquals(View.GONE, page.findViewById<View>(R.id.llEmpty).visibility)
    }

    @Test
    fun lockedAudioAsksForVipAndDoesNotPlay() {
        media.addProduct("p3", "会员专辑")
        val locked = media.addAudio("p3", "", "会员曲目", track("4.mp3", 1000), 1, locked = true)
        musicService()
        val page = page(PlayMainActivity::class.java) { PlayMainActivity.start(host(), "p3") }
        // A guest on a locked track gets a dialog whose confirm opens the login page, and nothing
        // plays.
        confirm()
        opened(LoginActivity::class.java)
        assertNotEquals(PlaybackStateCompat.STATE_PLAYING, state())

        login(page, phone)
        page.click(R.id.ivPlayOrPause)
        // Logged in but without VIP, the dialog now leads to a web page under
        // AppConfig.vipCenterUrl().
        confirm()
        assertTrue(webUrl(WebViewActivity::class.java)!!.startsWith(AppConfig.vipCenterUrl()))
        assertNotEquals(PlaybackStateCompat.STATE_PLAYING, state())

        server.setVip(phone, true)
        val before = server.requests.size
        // A successful PayResultEvent makes the app ask the server for VIP status again. The
        // server now reports VIP, so play starts the locked track.
        EventBus.getDefault().post(PayResultEvent(true))
        await { server.requests.drop(before).any { it.path == "/api/vip/status" } && VipStudyViewModel.getVipStatus().isNotesVipMember() }
        page.click(R.id.ivPlayOrPause)
        await { playingId() == locked && state() == PlaybackStateCompat.STATE_PLAYING }
    }

    @Test
    fun offlineUnboughtProductLeavesThePage() {
        media.addProduct("p4", "下架专辑", online = false, purchased = false)
        media.addAudio("p4", "", "一首", track("5.mp3", 1000), 1)
        musicService()
        val page = page(PlayMainActivity::class.java) { PlayMainActivity.start(host(), "p4") }
        // An offline product that was not bought shows a dialog, and its confirm closes the page.
        confirm()
        assertTrue(page.isFinishing)
    }

    @Test
    fun miniPlayerReopensThePlayListWithoutResumingAPausedTrack() {
        media.addProduct("p5", "故事专辑")
        media.addAudio("p5", "", "第一个故事", track("6.mp3", 5000), 5)
        val second = media.addAudio("p5", "", "第二个故事", track("7.mp3", 5000), 5)
        musicService()
        // The third argument starts the page on a given audio instead of the first.
        val controller = started(PlayMainActivity::class.java) { PlayMainActivity.start(host(), "p5", second) }
        await { playingId() == second && state() == PlaybackStateCompat.STATE_PLAYING }
        controller.get().click(R.id.ivPlayOrPause)
        await { state() == PlaybackStateCompat.STATE_PAUSED }
        // The page is torn down while the service keeps the paused track.
        controller.pause().stop().destroy()

        val other = host()   // a page opened while the album is in use shows the mini player
        // Tapping the mini player's title opens the album page again; after 1 s it must still be
        // paused on the same track.
        val reopened = page(PlayMainActivity::class.java) { other.findViewById<View>(R.id.tv_float_title).performClick() }
        await { text(reopened, R.id.tvAlbumTitle) == "故事专辑" }
        idle(1000)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())
        assertEquals(second, playingId())
    }

    @Test
    fun microLessonPlaysTheProductsVideoWithItsPage() {
        media.addProduct("m1", "微课")
        val first = media.addVideo("m1", "第一课", track("v1.mp4", 2000))
        val locked = media.addVideo("m1", "第二课", track("v2.mp4", 2000), locked = true)
        // Sales pack type 2 for product m1: the page loads the micro-lesson URL, plays the first
        // video and reports the product and pack to the server.
        val lesson = started(MicroLessonActivity::class.java) { MicroLessonActivity.launchByProductId(host(), "m1", "2") }
        val page = lesson.get()
        val web = page.findViewById<CustomWebView>(R.id.webView)
        await { shadowOf(web).lastLoadedUrl?.contains("videoId=$first") == true }
        // The URL begins with the page path, then productId and salesPackType, and videoId is
        // added to it.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith(AppConfig.host + "/page/micro-lesson?productId=m1&salesPackType=2"))
        await { players.lastOrNull()?.state == ShadowMediaPlayer.State.STARTED }
        await { media.salesPacks.contains("m1" to "2") }

        idle(2500)   // the video ends: the page hears of it
        // The end of playback reaches the page as JavaScript calling onAppMessage with 9 and a
        // value containing end.
        await { shadowOf(web).lastEvaluatedJavascript?.let { it.contains("onAppMessage(9, ") && it.contains("end") } == true }

        // Bridge message 53 asks to play a video marked canPlay false. The app answers with a
        // dialog, and no player stays started.
        web.bridge.passDataToApp(53, "{\"videoId\":\"$locked\",\"videoName\":\"第二课\",\"productId\":\"m1\",\"canPlay\":false,\"salesPackType\":2,\"videoUrl\":\"http://media.test/v2.mp4\"}")
        await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertTrue(players.none { it.state == ShadowMediaPlayer.State.STARTED })

        // After a payment, the page is sent onAppMessage 7, the locked video's address plays and
        // the page URL carries its id.
        EventBus.getDefault().post(PayResultEvent(true))
        await { shadowOf(web).lastEvaluatedJavascript?.contains("onAppMessage(7,") == true }
        await { players.lastOrNull()?.let { it.state == ShadowMediaPlayer.State.STARTED && it.dataSource == DataSource.toDataSource("http://media.test/v2.mp4") } == true }
        assertTrue(shadowOf(web).lastLoadedUrl.contains("videoId=$locked"))

        // The feedback button is a TextView labelled 反馈 among the player view's direct children.
        page.findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).let { v -> (0 until v.childCount).map { v.getChildAt(it) } }
            .first { it is TextView && it.text.toString() == "反馈" }.performClick()
        val pre = opened(FAQFeedbackActivity::class.java).getParcelableExtra<FAQPreBean>("faq_pre_bean")!!
        // inputType 3 and showType 1 are expected as they stand, while productId and salesPackType
        // come from the lesson.
        assertEquals(listOf(3, "m1", "2", 1), listOf(pre.inputType, pre.productId, pre.salesPackType, pre.showType))

        val player = page.findViewById<AliyunPlayerView>(R.id.aliyunPlayerView)
        // In portrait the height is width times 9/16, truncated: a 1080 px width gives 607. In
        // landscape it matches the parent.
        assertEquals((DisplayUtils.getScreenWidth(page) * 9.0f / 16).toInt(), player.layoutParams.height)
        lesson.configurationChange(Configuration(page.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, player.layoutParams.height)
    }

    @Test
    fun microLessonPlaysAGivenVideo() {
        // A VideoInfo given directly skips the product lookup. Its ids appear in the page URL in
        // the order productId, salesPackType, videoId.
        val video = VideoInfo().apply { videoId = "v9"; productId = "m4"; salesPackType = 1; canPlay = true; videoUrl = track("v9.mp4", 5000) }
        val page = page(MicroLessonActivity::class.java) { MicroLessonActivity.launch(host(), video) }
        await { players.lastOrNull()?.state == ShadowMediaPlayer.State.STARTED }
        assertTrue(shadowOf(page.findViewById<CustomWebView>(R.id.webView)).lastLoadedUrl.contains("productId=m4&salesPackType=1&videoId=v9"))
        await { media.salesPacks.contains("m4" to "1") }
    }

    @Test
    fun microLessonResumesTheSavedPositionAndNeedsANetworkOrAHistory() {
        media.addProduct("m2", "微课二")
        media.addVideo("m2", "一课", track("v3.mp4", 10000))
        val host = host()
        login(host, phone)
        // Logged in, the position reached by seekTo is saved to VideoHistoryRepository by the time
        // the page is destroyed.
        val controller = started(MicroLessonActivity::class.java) { MicroLessonActivity.launchByProductId(host, "m2", "1") }
        await { players.lastOrNull()?.state == ShadowMediaPlayer.State.STARTED }
        controller.get().findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).seekTo(4000)
        idle()
        controller.pause().stop().destroy()
        var saved: VideoInfo? = null
        // loadVideoInfo answers through a callback, so it is asked again on each poll, and idle
        // runs it.
        await { VideoHistoryRepository.loadVideoInfo(app, "m2") { saved = it }; idle(); (saved?.lastPosition ?: 0) >= 4000 }

        // With no active network, the saved history is enough: the page still loads, and playback
        // resumes at or past 4000 ms.
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        players.clear()
        val again = page(MicroLessonActivity::class.java) { MicroLessonActivity.launchByProductId(host, "m2", "1") }
        await { players.lastOrNull()?.state == ShadowMediaPlayer.State.STARTED }
        assertTrue(players.last().currentPositionRaw >= 4000)
        assertTrue(shadowOf(again.findViewById<CustomWebView>(R.id.webView)).lastLoadedUrl.contains("productId=m2"))

        // m3 has no saved history and there is no network, so only the network toast appears.
        MicroLessonActivity.launchByProductId(host, "m3", "1")
        await { ShadowToast.getTextOfLatestToast() == "网络未连接，请检查网络设置" }
    }

    @Test
    fun videoPlayerPlaysOneAddressAndClosesAtTheEnd() {
        val host = host()
        // An empty address shows a toast and starts nothing.
        VideoPlayerActivity.start(host, "")
        idle()
        assertEquals("Url is empty!", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).nextStartedActivity)

        val ended = ArrayList<String>()
        // An anonymous subscriber records the address of every UrlEvent.
        val listener = object {
            @Subscribe
            fun onUrl(e: UrlEvent) {
                ended += e.url
            }
        }
        EventBus.getDefault().register(listener)
        val first = track("full1.mp4", 1000)
        val controller = started(VideoPlayerActivity::class.java) { VideoPlayerActivity.start(host, first) }
        await { players.lastOrNull()?.state == ShadowMediaPlayer.State.STARTED }
        val second = track("full2.mp4", 1000)
        // newIntent with another key_url switches the running page to the second address.
        controller.newIntent(Intent().putExtra("key_url", second))
        await { players.last().dataSource == DataSource.toDataSource(second) && players.last().state == ShadowMediaPlayer.State.STARTED }
        // The 1 s second video ends: the page finishes and posts a UrlEvent only for the address
        // it ended on.
        idle(1500)
        await { controller.get().isFinishing }
        assertEquals(listOf(second), ended)
        EventBus.getDefault().unregister(listener)

        val back = Robolectric.buildActivity(VideoPlayerActivity::class.java, Intent().putExtra("key_url", first)).setup()
        // Tapping the control view closes the page at once.
        back.get().findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).mControlView!!.performClick()
        assertTrue(back.get().isFinishing)
    }

    @Test
    fun musicServicePlaysOnlyFromPausedAndPausesOnlyWhilePlaying() {
        musicService()
        var connected = false
        (app as App).requestSessionToken(object : App.SessionTokenListener {
            override fun onSessionToken(token: MediaSessionCompat.Token?) {
                connected = true
            }
        })
        (app as App).mediaBrowser.connect()
        await { connected }
        val controls = session().transportControls
        // play with nothing loaded leaves the state at NONE.
        controls.play()
        idle()
        assertEquals(PlaybackStateCompat.STATE_NONE, state())
        controls.playFromUri(Uri.parse(track("rule.mp3", 5000)), Bundle())
        await { state() == PlaybackStateCompat.STATE_PLAYING }
        controls.pause()
        await { state() == PlaybackStateCompat.STATE_PAUSED }
        controls.prepare()   // a page that connects again does not resume it
        controls.pause()
        idle()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())
        // seekTo while paused moves the reported position.
        controls.seekTo(2000)
        await { session().playbackState.position >= 2000 }
        controls.play()
        await { state() == PlaybackStateCompat.STATE_PLAYING }
        // Skipping and completion show up as keys in the session extras, not as states.
        controls.skipToNext()
        await { session().extras?.containsKey("SKIP_TO_NEXT") == true }
        // 3.5 s covers the rest of the 5 s track after the seek to 2 s, since 2000 plus 3500
        // passes 5000.
        idle(3500)
        await { session().extras?.containsKey("COMPLETION") == true }
        controls.stop()
        await { state() == PlaybackStateCompat.STATE_NONE }

        val slow = "http://media.test/slow.mp3"   // loads for a second: the player buffers meanwhile
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(slow), ShadowMediaPlayer.MediaInfo(5000, 1000))
        controls.playFromUri(Uri.parse(slow), Bundle())
        await { state() == PlaybackStateCompat.STATE_BUFFERING }
        val other = track("other.mp3", 5000)
        // A new address given while the first is still buffering replaces it, and the newest
        // player must be on it.
        controls.playFromUri(Uri.parse(other), Bundle())
        await { state() == PlaybackStateCompat.STATE_PLAYING && players.last().dataSource == DataSource.toDataSource(other) }
    }

    @Test
    fun albumPlayerOpenedOnAnotherProductSkipsOnceAtATracksEnd() {
        media.addProduct("p6", "第一张")
        media.addAudio("p6", "", "甲", track("6a.mp3", 20000), 20)
        media.addProduct("p7", "第二张")
        val first = media.addAudio("p7", "", "乙", track("7a.mp3", 1000), 1)
        val next = media.addAudio("p7", "", "丙", track("7b.mp3", 20000), 20)
        media.addAudio("p7", "", "丁", track("7c.mp3", 20000), 20)
        musicService()
        // The page starts on p6; a new intent for p7 then switches it to p7's first track.
        val controller = started(PlayMainActivity::class.java) { PlayMainActivity.start(host(), "p6") }
        await { state() == PlaybackStateCompat.STATE_PLAYING }
        val before = MediaControllerCompat.getMediaController(controller.get())   // not yet collected, as on a device
        PlayMainActivity.start(controller.get(), "p7")
        // The same page instance takes the p7 start through newIntent.
        controller.newIntent(opened(PlayMainActivity::class.java))
        await { playingId() == first && state() == PlaybackStateCompat.STATE_PLAYING }
        idle(2000)   // 乙 ends: the page hears it once and plays the next one
        await { playingId() != first && state() == PlaybackStateCompat.STATE_PLAYING }
        idle()
        // After the 1 s track 乙 ends, exactly one skip may happen, so 丙 must play and not 丁.
        assertEquals(next, playingId())
        // After the product switch, the page holds a different MediaControllerCompat than before.
        assertNotEquals(before, MediaControllerCompat.getMediaController(controller.get()))
    }

    @Test
    fun lyricsTakeEveryTimeTagAndFollowOneLineAtATime() {
        // A line with two time tags yields one entry per tag, and the entries come out sorted by
        // time. The ti tag and the untimed line are dropped, and 05.5 reads as 5500 ms.
        val data = LrcParse("[ti:song]\n[00:02.00][00:05.5]chorus\n[00:00.00]first\nno time").parse()!!
        assertEquals(listOf(0L to "first", 2000L to "chorus", 5500L to "chorus"), data.lines()!!.map { it.time() to it.text() })
        // Text with no timed line parses to null.
        assertEquals(null, LrcParse("no lyrics").parse())
        val board = LayoutInflater.from(host()).inflate(R.layout.activity_play_main, null).findViewById<View>(R.id.lrcBoardView)
        // LrcBoardController drives the lyric board taken from the album page layout.
        val lyrics = LrcBoardController(board)
        val view = board.findViewById<LrcView>(R.id.lrc_list_view)
        // the board starts hidden below; show slides it up to 12dp, hide slides it back
        fun top(): Int { idle(500); return (board.layoutParams as RelativeLayout.LayoutParams).topMargin }
        board.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        lyrics.initTopMargin()
        // Hidden, the top margin equals the board's measured height of 800.
        assertEquals(800, top())
        lyrics.show()
        assertEquals(dpToPx(board.context, 12f), top())
        assertTrue(lyrics.isShowing())
        lyrics.hide()
        assertEquals(800, top())

        lyrics.setLrc("[00:00.00]first\n[00:02.00]second\n[00:04.00]third")
        // Each pair is a position and the expected line. The index is the last line timed at or
        // before the position, so 1999 stays on 0 and 2000 moves to 1. Going back to 10 returns to
        // 0.
        for ((position, line) in listOf(100L to 0, 1999L to 0, 2000L to 1, 2500L to 1, 3999L to 1, 4000L to 2, 9000L to 2, 10L to 0)) {
            lyrics.updateProgress(position)
            assertEquals(line, ReflectionHelpers.getField<Int>(view, "index"))
        }
    }

    @Test
    fun lockedAudioPlaysOnlyForNotesVip() {
        val locked = AudioInfo().apply { isLock = true }
        // A null AudioInfo cannot play, an unlocked one can, and a locked one needs the notes VIP
        // status.
        assertFalse((null as AudioInfo?).canPlay())
        assertTrue(AudioInfo().canPlay())
        assertFalse(locked.canPlay())
        val host = host()
        login(host, phone)
        server.setVip(phone, true)
        var done = false
        // refreshVipStatus loads the logged-in user's status, and canPlay reads it afterward.
        UserBiz.getInstance().refreshVipStatus(host) { done = true }
        await { done }
        assertTrue(locked.canPlay())
    }
}
