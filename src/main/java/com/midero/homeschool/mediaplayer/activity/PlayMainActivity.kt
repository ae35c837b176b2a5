/*
 * Shows one product's audio playlist and drives its playback through a MediaControllerCompat
 * attached to the app-wide media session. An intent goes through handleIntent. That step either
 * restores the cached list (no product_id) or loads a product through MediaBiz. bindPlayList then
 * flattens the catalogs into display rows and a parallel audio list, picks currentAudio, and
 * connects the session. connectMediaSession pushes the queue to the service, refreshes the UI and
 * may start playback. mediaCallback carries metadata, state and completion/skip extras back into
 * the progress bar, lyric board, list highlight and APP.playQueueManager. APP must be assigned in
 * onCreate before handleIntent, because nearly every path reads APP.playQueueManager or
 * APP.mediaBrowser.
 */
package com.midero.homeschool.mediaplayer.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.SeekBar
import androidx.recyclerview.widget.DefaultItemAnimator
import com.midero.homeschool.App
import com.midero.homeschool.App.SessionTokenListener
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.discovery.biz.DiscoveryBiz
import com.midero.homeschool.main.bean.OnlineBookBean
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.ui.lifecycle.EventbusObserver
import com.midero.homeschool.main.ui.view.CustomDialog
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.mediaplayer.LrcBoardController
import com.midero.homeschool.mediaplayer.adapter.PlayListAdapter
import com.midero.homeschool.mediaplayer.bean.PlayListResultBean
import com.midero.homeschool.mediaplayer.bean.PlayTitleBean
import com.midero.homeschool.mediaplayer.bean.ProductInfo
import com.midero.homeschool.mediaplayer.bean.canPlay
import com.midero.homeschool.mediaplayer.biz.MediaBiz
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.ui.activity.LoginActivity
import com.midero.homeschool.user.viewmodel.MyAccountViewModel
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.LogUtil
import com.midero.homeschool.util.RecyclerViewHelper
import com.midero.homeschool.util.showToastText
import com.midero.mediaplayer.AlbumArtCache
import com.midero.mediaplayer.MediaNotificationManager
import com.midero.mediaplayer.model.AudioInfo
import com.midero.mediaplayer.model.MusicProviderSource
import com.midero.mediaplayer.playback.PlaybackManager
import com.midero.toolkit.util.GsonHelper
import com.midero.toolkit.util.TimeFormatter
import com.midero.toolkit.util.singleClick
import com.midero.toolkit.util.toJsonString
import com.midero.toolkit.view.BaseRecyclerView
import kotlinx.android.synthetic.main.activity_play_main.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import payment.PayResultEvent
import purchase.ProductBuyMessage
import prefs.PreferenceStore

/**
 * The adapter reports taps on audio rows through the OptListener overrides below (onAudioClick,
 * openListenPage).
 */
class PlayMainActivity : BaseActivity(), PlayListAdapter.OptListener {
    /**
     * Last state received from the session; it stays null until the first state arrives.
     * connectMediaSession uses null to detect its first connection, and updateProgress fills it
     * lazily from the controller.
     */
    private var playbackState: PlaybackStateCompat? = null
    private var mediaController: MediaControllerCompat? = null
    private var transportControls: MediaControllerCompat.TransportControls? = null
    /**
     * True while the user drags the seek bar and for three seconds after release, so
     * updateProgress does not move the thumb under the finger.
     */
    private var progressDragging = false
    private var playListAdapter: PlayListAdapter? = null
    private var playListResult: PlayListResultBean? = null
    private var productInfo: ProductInfo? = null
    /**
     * The audio the page treats as current; it is written by bindPlayList, resetPlayList and
     * onMetadataChanged, and read by the pay check, the play button and server reporting.
     */
    @Volatile
    private var currentAudio: AudioInfo? = null
    /**
     * Display rows in adapter order: catalog title rows mixed with audio rows, so positions here
     * are adapter positions, not indexes into audioList.
     */
    private var allPlayList: ArrayList<BaseRecyclerView.SelectOption<Any, Boolean>> = ArrayList()
    /**
     * Only the audios, in the same order as their rows; this is the source for the media queue
     * built in buildMediaMetadataList.
     */
    private var audioList: ArrayList<AudioInfo> = ArrayList()
    private var productId: String? = ""
    /**
     * Audio requested by the latest intent; when set, bindPlayList selects it instead of the
     * server's currentPlaying.
     */
    private var pendingAudioId: String = ""
    private var recyclerHelper = RecyclerViewHelper()

    /**
     * Parallel to lrcSpeedTitle; index 0 is normal speed and toggleLrcSpeed cycles 1.0 → 1.2 → 0.8
     * → 1.0.
     */
    private val lrcSpeed: FloatArray = floatArrayOf(1.0f, 1.2f, 0.8f)
    private val lrcSpeedTitle: IntArray = intArrayOf(R.string.speed_1, R.string.speed_1_2, R.string.speed_0_8)
    private var lrcSpeedValue = 1.0f
    private var lrcSpeedIndex = 0
    /**
     * Cleared by play_type 1 or by a deferred connect in playAudio; when false,
     * connectMediaSession does not start playback and highlightAudio pauses and rewinds instead of
     * only scrolling.
     */
    private var isAutoPlayList = true
    /**
     * Keeps checkAuditionAudio from stacking a second pay dialog on top of one that is still open.
     */
    private var isPayDialogShowing = false

    /**
     * While true, metadata changes do not move the list highlight; every user-started play resets
     * it to false.
     */
    private var is_loadSeek = false
    private var pendingPlay = false
    /**
     * True when the intent carried no product_id, meaning the page reopens the last cached list
     * rather than a product.
     */
    private var isPlayListMode = false
    private var newIntent: Intent? = null
    /**
     * Forces sendNowMetadata on the next connect even if the service is already playing or paused;
     * it is set only when a different product is opened.
     */
    private var needReloadList = false
    /**
     * Assigned in onCreate and again in onResume; it must be set before handleIntent runs.
     */
    lateinit var APP: App

    /**
     * Runs on the main thread; on a successful third-party payment it shows loading and refreshes
     * VIP status, hiding loading when the refresh calls back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onThirdpartyPayCompleted(event: PayResultEvent) {
        eventbusObserver.onEvent(event) { value: Any ->
            if ((value as PayResultEvent).isSuccess) {
                showLoading()
                UserBiz.getInstance().refreshVipStatus(this) { hideLoading() }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onListeningBoughtMessage(message: ProductBuyMessage) {
        // 内购成功的消息
    }

    /**
     * Drops the current product's data and notifies the old adapter of the emptied lists, then
     * nulls it so setupPlayList builds a fresh adapter for the next product.
     */
    private fun clearPlayList() {
        playListResult = null
        allPlayList.clear()
        audioList.clear()
        if (null != playListAdapter) {
            playListAdapter?.notifyDataSetChanged()
            playListAdapter = null
        }
    }

    /**
     * Registered in connectMediaSession and unregistered there before each reconnect and again in
     * onDestroy.
     */
    private val mediaCallback: MediaControllerCompat.Callback = object : MediaControllerCompat.Callback() {
        // Asks the service to show its notification, updates currentAudio, the app's now-playing
        // info, the header and lyrics, and the highlight, then applies the pay check.
        override fun onMetadataChanged(compat: MediaMetadataCompat?) {
            if (null != compat) {
                transportControls?.sendCustomAction("com.midero.mediaplayer.ACTION_SHOW_NOTIFICATION", null)
                val strAudioInfo = compat.getString(PlaybackManager.METADATA_KEY_AUDIO_INFO)
                val mediaId = compat.description?.mediaId ?: ""
                // currentAudio is replaced only when the media id differs, so the same track keeps
                // its existing object, including fields set in buildPlayListItems.
                if (null != currentAudio) {
                    if (!mediaId.equals(currentAudio?.audioId)) {
                        currentAudio = GsonHelper.fromJson(AudioInfo::class.java, strAudioInfo)
                    }
                } else {
                    currentAudio = GsonHelper.fromJson(AudioInfo::class.java, strAudioInfo)
                }
                val app = application as App
                app.updateNowPlaying(compat)
                updateDisplayForMetadata(compat)
                if (!is_loadSeek) {
                    highlightPlayingItem(compat)
                }
                // A locked track that cannot be played is paused as soon as its metadata arrives;
                // checkAuditionAudio also raises the pay dialog once.
                if (checkAuditionAudio(currentAudio) && transportControls != null) {
                    transportControls?.pause()
                }
            }
        }

        override fun onPlaybackStateChanged(compat: PlaybackStateCompat?) {
            handlePlaybackState(compat)
        }

        override fun onQueueChanged(list: MutableList<MediaSessionCompat.QueueItem>?) {
            super.onQueueChanged(list)
        }

        // The service signals track changes through extras; the page moves the shared queue itself
        // and plays the resulting item. For example, from queue index 2, COMPLETION or
        // SKIP_TO_NEXT plays index 3 and SKIP_TO_PREVIOUS plays index 1.
        override fun onExtrasChanged(bundle: Bundle?) {
            super.onExtrasChanged(bundle)
            if (bundle == null) {
                return
            }
            // 自动切换下一首
            if (bundle.containsKey("COMPLETION")) {
                APP.playQueueManager.skipQueuePosition(1)
                playAudio(APP.playQueueManager.getCurrentMusic())
            } else if (bundle.containsKey("SKIP_TO_NEXT")) { // 下一首切换
                APP.playQueueManager.skipQueuePosition(1)
                playAudio(APP.playQueueManager.getCurrentMusic())
            } else if (bundle.containsKey("SKIP_TO_PREVIOUS")) {  // 上一首切换
                APP.playQueueManager.skipQueuePosition(-1)
                playAudio(APP.playQueueManager.getCurrentMusic())
            }
        }
    }

    private fun setupPlayList() {
        // The RecyclerView is wired only once. Later calls only swap the displayed list; a new
        // product (clearPlayList) brings a new adapter but no second divider or scroll listener.
        if (null == playListAdapter) {
            val firstList = playList.adapter == null
            playListAdapter = PlayListAdapter(this)
            playListAdapter?.setItems(allPlayList)
            playListAdapter?.setAllAudios(audioList)
            playListAdapter?.setOptListener(this)
            playList.setHasFixedSize(true)
            playList.setItemAnimator(DefaultItemAnimator())
            if (firstList) playList.addItemDecoration(BaseRecyclerView.ItemDecorationBuilder(this, 0.6f).build())
            playList.setAdapter(playListAdapter)
            if (firstList) playList.addOnScrollListener(recyclerHelper.createScrollListener())
        } else {
            playListAdapter?.setItems(allPlayList)
        }
    }

    /**
     * Flattens the catalogs into rows and refills audioList in the same order. For catalogs A
     * (titled, audios a1 and a2) and B (no titles, audio b1), the rows are [titleA, a1, a2, b1]
     * and audioList is [a1, a2, b1]. With null catalogs it returns an empty list and leaves
     * audioList untouched.
     */
    private fun buildPlayListItems(): ArrayList<BaseRecyclerView.SelectOption<Any, Boolean>> {
        val items = ArrayList<BaseRecyclerView.SelectOption<Any, Boolean>>()
        if (playListResult?.playList?.catalogs == null) {
            return items
        }
        val listSize = playListResult?.playList?.catalogs?.size ?: 0
        audioList.clear()
        if (listSize > 0) {
            for (i in 0 until listSize) {
                val catalog: PlayListResultBean.CatalogInfo? = playListResult?.playList?.catalogs?.get(i)
                // A catalog gets a title row only when title1 or title2 is non-empty; otherwise
                // its audios follow the previous rows directly.
                if (!TextUtils.isEmpty(catalog?.title1) || !TextUtils.isEmpty(catalog?.title2)) {
                    val optionTitle = BaseRecyclerView.SelectOption<Any, Boolean>()
                    val playTitleBean = PlayTitleBean()
                    playTitleBean.title1 = catalog?.title1 ?: ""
                    playTitleBean.title2 = catalog?.title2 ?: ""
                    optionTitle.data = playTitleBean
                    optionTitle.type = PlayListAdapter.getTitleType()
                    optionTitle.selected = false
                    items.add(optionTitle)
                }
                val subListSize = catalog?.audios?.size ?: 0
                catalog?.audios?.let { audioList.addAll(it) }
                if (subListSize > 0) {
                    for (j in 0 until subListSize) {
                        val option = BaseRecyclerView.SelectOption<Any, Boolean>()
                        val audioInfo = catalog?.audios?.get(j)
                        // Each audio object is tagged with its catalog and product. The media
                        // metadata album uses these tags, and openListenPage uses catalogId.
                        audioInfo?.catalogId = catalog?.catalogId
                        audioInfo?.productId = productInfo?.productId
                        audioInfo?.productTitle = productInfo?.title
                        option.data = audioInfo
                        option.type = PlayListAdapter.getAudioType()
                        option.selected = false
                        items.add(option)
                    }
                }
            }
        }
        return items
    }

    /**
     * Builds one queue entry per audioList item, in order, keyed by audioId. Every entry shares
     * the product's cover as album art, with "" when productInfo is null.
     */
    private fun buildMediaMetadataList(): List<MediaMetadataCompat> {
        val list: MutableList<MediaMetadataCompat> = ArrayList()
        for (audioInfo in audioList) {
            val builder = MediaMetadataCompat.Builder()
                .putString(PlaybackManager.METADATA_KEY_AUDIO_INFO, audioInfo.toString())
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, audioInfo.audioId) // 播放媒体id
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, audioInfo.audioUrl) // 播放媒体uri
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, audioInfo.productTitle) // 专辑标题
                .putString(MusicProviderSource.CUSTOM_METADATA_TRACK_SOURCE, audioInfo.audioUrl) // 播放媒体uri
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, productInfo?.coverUrl ?: "") // 专辑封面uri
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, audioInfo.title) // 音频标题
            list.add(builder.build())
        }
        return list
    }

    /**
     * 保存播放列表数据
     */
    private fun savePlayListCache() {
        if (playListResult != null) {
            PreferenceStore.put(
                this,
                "play_list_data",
                playListResult?.toJsonString()
            )
        }
    }

    /**
     * 语速切换
     */
    private fun toggleLrcSpeed() {
        if (++lrcSpeedIndex >= lrcSpeed.size) {
            lrcSpeedIndex = 0
        }
        tvSpeed.setText(lrcSpeedTitle[lrcSpeedIndex])
        // The highlighted icon marks any speed other than normal (index 0).
        val speedIcon: Int = if (lrcSpeedIndex == 0) R.mipmap.ic_media_speed else R.mipmap.ic_media_speed_light
        ivSpeed.setImageResource(speedIcon)
        val bundle = Bundle()
        bundle.putFloat(PlaybackManager.KEY_SPEED, lrcSpeed[lrcSpeedIndex])
        transportControls?.sendCustomAction(PlaybackManager.ACTION_SET_SPEED, bundle)
    }

    // 检查如果需要付费，而又没有的话显示付费弹幕
    private fun checkAuditionAudio(info: AudioInfo?): Boolean {
        if (info == null) {
            return false
        }
        val canPlay = info.canPlay()
        if (info.isLock && !isPayDialogShowing) {
            if (canPlay) {
                return false
            }
            val title = resources.getString(R.string.vip_must_str)
            val content = resources.getString(R.string.buy_vip_all_tips)
            val okBtnStr = resources.getString(R.string.buy_vip_btn)
            val cancelStr = resources.getString(R.string.wait_str)
            // Both buttons clear the flag; only the confirm button goes on to login or the VIP
            // page.
            CustomDialog.show(this, title, content, okBtnStr, cancelStr, { dialog: DialogInterface?, which: Int ->
                isPayDialogShowing = false
                promptLoginOrVip()
            }, { dialog: DialogInterface?, which: Int -> isPayDialogShowing = false })
            isPayDialogShowing = true
        }
        return !canPlay
    }

    /**
     * Only an unpurchased product that is no longer online triggers the dialog, whose button
     * leaves the page; purchased products stay usable when offline.
     */
    private fun checkThisProductIsDown() {
        if (productInfo != null) {
            if (!productInfo!!.isPurchased) {
                if (productInfo!!.isOnline) {
                    return
                }
                CustomDialog.showMessageDialog(this, R.string.product_offline_str, R.string.product_offline_tips, R.string.good) { dialog: DialogInterface?, which: Int -> goBack() }
            }
        }
    }

    /**
     * Does nothing while audioList is empty, because without it there is no queue to send.
     */
    private fun connectMediaSession(sessionToken: MediaSessionCompat.Token) {
        if (audioList.isNotEmpty()) {
            // The controller built for an earlier product or token stops calling back here.
            mediaController?.unregisterCallback(mediaCallback)
            mediaController = MediaControllerCompat(this, sessionToken)
            MediaControllerCompat.setMediaController(this, mediaController!!)
            mediaController!!.registerCallback(mediaCallback)
            var currentState: PlaybackStateCompat? = mediaController!!.playbackState
            // Metadata is pushed when a new product was opened or the service is neither playing
            // nor paused, so re-entering the same product does not replace a track that is already
            // running.
            if (needReloadList || (currentState?.state != PlaybackStateCompat.STATE_PLAYING && currentState?.state != PlaybackStateCompat.STATE_PAUSED)) {
                // 发送播放列表数据到播放服务
                sendNowMetadata()
            }
            transportControls = mediaController!!.transportControls
            transportControls?.prepare()
            mediaController?.queue
            if (TextUtils.isEmpty(productId)) {
                return
            }
            // 刷新UI
            if (isAutoPlayList && playbackState == null) {
                updateDisplayForMetadata(mediaController!!.metadata)
                handlePlaybackState(currentState)

                // 高亮显示当前播放歌曲
                highlightByMetadata(mediaController!!.metadata)
                highlightPlayingItem(mediaController!!.metadata)
                updateProgress() // 更新播放进度
            }

            // In auto mode the sequence is: stop at the pay check, keep a paused playlist paused,
            // reset a stopped playlist to its first item, otherwise play the queue entry matching
            // currentAudio. The matching row is highlighted in every branch that gets this far.
            if (currentAudio != null) {
                if (isAutoPlayList && checkAuditionAudio(currentAudio)) {
                    return
                }
                if (isAutoPlayList && null != playbackState) {
                    val state = playbackState!!.state
                    if (isPlayListMode && state == PlaybackStateCompat.STATE_PAUSED) {
                        return
                    }
                    if (isPlayListMode && state == PlaybackStateCompat.STATE_NONE) {
                        resetPlayList()
                        progress.progress = 0
                        return
                    }
                }
                if (isAutoPlayList) {
                    playAudio(APP.playQueueManager.getMusic(currentAudio?.audioId ?: ""))
                }
                highlightAudio(currentAudio?.audioId)
                return
            }
            // Reached only when no current audio was chosen; the service then plays whatever it
            // has as current.
            transportControls?.play()
        }
    }

    /**
     * Case-insensitive linear search of audioList by audioId; returns null when nothing matches.
     */
    private fun findAudioById(assetId: String): AudioInfo? {
        val listSize = audioList.size
        if (listSize > 0) {
            for (audioInfo in audioList) {
                if (assetId.equals(audioInfo.audioId!!, ignoreCase = true)) {
                    return audioInfo
                }
            }
        }
        return null
    }

    private fun loadAllMedias() {
        showLoading()
        // The callback hides loading first. A null result switches to the empty state, whose
        // refresh button calls this method again.
        MediaBiz.getInstance().loadPlayList(this, productId ?: "") { result: PlayListResultBean? ->
            hideLoading()
            if (result != null) {
                bindPlayList(result)
            } else {
                headInfoEmpty.visibility = View.VISIBLE
                playList.setVisibility(View.GONE)
                llEmpty.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * 查找下标
     *
     * @param audioId
     * @return
     */
    private fun indexOfAudio(audioId: String): Int {
        val playListCount = allPlayList.size
        if (playListCount > 0) {
            for (index in 0 until playListCount) {
                val option = allPlayList[index]
                if (PlayListAdapter.getTitleType() == option.type) {
                    continue
                }
                val tempInfo = option.data as AudioInfo
                if (tempInfo.audioId!!.equals(audioId, ignoreCase = true)) {
                    return index
                }
            }
        }
        return -1
    }

    private fun handleIntent() {
        // Defaults to Int.MAX_VALUE when absent; only the value 1 turns auto play off, and nothing
        // here turns it back on.
        var playType = newIntent?.getIntExtra("play_type", Int.MAX_VALUE)
        if (playType == 1) {
            isAutoPlayList = false
        }
        var asstId = ""
        if (newIntent!!.hasExtra("audio_id")) {
            asstId = newIntent!!.getStringExtra("audio_id") ?: ""
            if (!asstId.equals(pendingAudioId, ignoreCase = true)) {
                pendingAudioId = asstId
            }
        }
        pendingAudioId = asstId // an intent without audio_id must not reuse the previous intent's audio
        // Without product_id the page reuses the bound list and only re-highlights. Otherwise it
        // rebuilds from the cached JSON; with an empty cache nothing is bound.
        if (newIntent != null && !newIntent!!.hasExtra("product_id")) {
            isPlayListMode = true
            if (null != playListResult) {
                highlightByMetadata(mediaController!!.metadata)
                return
            }
            val strCache = PreferenceStore.get(this, "play_list_data", "") as String?
            if (!TextUtils.isEmpty(strCache)) {
                playListResult = null
                playListResult = GsonHelper.fromJson(PlayListResultBean::class.java, strCache)
                bindPlayList(playListResult)
            }
            return
        }
        isPlayListMode = false
        val id = newIntent?.getStringExtra("product_id")
        // Product ids compare case-insensitively. A different product reloads everything, the same
        // product with an audio id plays that audio, and otherwise only the highlight is
        // refreshed.
        if (!id.equals(productId!!, ignoreCase = true)) { // 打开不同专辑
            needReloadList = true
            productId = id
            clearPlayList()
            loadAllMedias()
        } else if (!TextUtils.isEmpty(asstId)) {
            onAudioClick(findAudioById(asstId))
        } else {
            highlightByMetadata(mediaController!!.metadata)
        }
    }


    /**
     * Order matters here. productInfo must be set before buildPlayListItems, which copies product
     * fields into the audios. buildPlayListItems must fill audioList before currentAudio is
     * chosen. The rows must exist before setupPlayList and the session connect.
     */
    private fun bindPlayList(result: PlayListResultBean?) {
        if (result == null) {
            headInfoEmpty.visibility = View.VISIBLE
            playList.setVisibility(View.GONE)
            llEmpty.setVisibility(View.VISIBLE)
            return
        } else {
            headInfoEmpty.visibility = View.GONE
            llEmpty.setVisibility(View.GONE)
            playList.setVisibility(View.VISIBLE)
        }
        productInfo = result.product
        productId = productInfo?.productId
        playListResult = result
        bindProductInfo(result.product)
        // 检测专辑是否过期下架
        checkThisProductIsDown()
        allPlayList.clear()
        allPlayList.addAll(buildPlayListItems())
        if (TextUtils.isEmpty(pendingAudioId)) {
            // The pending id wins, then the server's currentPlaying, then the first audio;
            // currentAudio is null when the list is empty or the pending id is not in it.
            currentAudio = if (result.currentPlaying == null) audioList.firstOrNull() else result.currentPlaying
        } else {
            currentAudio = findAudioById(pendingAudioId)
        }
        setupPlayList()
        is_loadSeek = false
        // The sale type is passed as its string form, which is "null" when productInfo is missing.
        DiscoveryBiz.instance.loadSalesPackResult(this, productId ?: "", productInfo?.saleType.toString()) // 获取产品的类型
        // 检测会话连接
        if (!APP.mediaBrowser.isConnected) {
            // With the browser disconnected the connect is asynchronous: connectMediaSession runs
            // only when the app delivers the session token.
            APP.requestSessionToken(object : SessionTokenListener {
                override fun onSessionToken(sessionToken: MediaSessionCompat.Token?) {
                    connectMediaSession(sessionToken!!)
                }
            })
            APP.mediaBrowser.connect()
        } else {
            val token = APP.sessionToken
            // 链接会话
            connectMediaSession(token!!)
            val metadata = mediaController?.metadata
            val mediaId = metadata?.description?.mediaId
            val targetAudioId = currentAudio?.audioId
            // The service's current item is highlighted only when it is the same audio the page
            // just chose, compared case-insensitively.
            if (mediaId != null && mediaId.equals(targetAudioId, ignoreCase = true)) { // 查找当前播放歌曲，并进行高亮显示
                highlightByMetadata(metadata)
            }
        }
    }

    /**
     * Ignores metadata without a URI. The queue's current item is set before playFromUri so that
     * later skips count from the requested track, and the full metadata travels with it as
     * MEDIA_INFO.
     */
    private fun playMediaItem(metadata: MediaMetadataCompat?) {
        var audioUri = metadata?.description?.mediaUri
        // 对资源进行校验
        if (audioUri == null) {
            return
        }
        val extra = Bundle()
        extra.putParcelable("MEDIA_INFO", metadata)
        APP.playQueueManager.setCurrentQueueItem(metadata?.description?.mediaId ?: "")
        transportControls?.playFromUri(audioUri, extra)
    }

    /**
     * When the browser is not connected, play waits for the token. Auto play is turned off first,
     * so connectMediaSession only highlights (pausing and rewinding) and then playMediaItem starts
     * the requested item.
     */
    private fun playAudio(metadata: MediaMetadataCompat?) {
        if (!APP.mediaBrowser.isConnected) {
            APP.requestSessionToken(object : SessionTokenListener {
                override fun onSessionToken(sessionToken: MediaSessionCompat.Token?) {
                    // 取消自动播放
                    isAutoPlayList = false
                    connectMediaSession(sessionToken!!)
                    playMediaItem(metadata)
                }
            })
            APP.mediaBrowser.connect()
        } else {
            playMediaItem(metadata)
        }
    }

    /**
     * Rewinds the shared queue and makes the first audio and adapter row 0 current. It expects a
     * non-empty audioList and an existing adapter, as when connectMediaSession calls it.
     */
    private fun resetPlayList() {
        APP.playQueueManager.reset()
        currentAudio = audioList[0]
        if (playListAdapter!!.getSelectedPosition() >= 0) {
            // 清除当前选中的对象
            val option = allPlayList[playListAdapter!!.getSelectedPosition()]
            option.selected = false
            allPlayList[playListAdapter!!.getSelectedPosition()] = option
        }
        playListAdapter?.setSelectedPosition(0)
        playListAdapter?.notifyDataSetChanged()
    }

    /**
     * Syncs the speed label with the rate the service reports. For example, 1.2 selects index 1
     * with the highlighted icon. A rate that matches none of the three exactly updates
     * lrcSpeedValue but keeps the previous index.
     */
    private fun updateSpeed(targetSpeed: Float) {
        if (lrcSpeedValue == targetSpeed) {
            return
        }
        lrcSpeedValue = targetSpeed
        val count = lrcSpeed.size - 1
        if (count >= 0) {
            for (i in 0..count) {
                if (targetSpeed == lrcSpeed[i]) {
                    lrcSpeedIndex = i
                    break
                }
            }
        }

        tvSpeed.setText(lrcSpeedTitle[lrcSpeedIndex])
        val speedIcon: Int = if (lrcSpeedIndex == 0) R.mipmap.ic_media_speed else R.mipmap.ic_media_speed_light
        ivSpeed.setImageResource(speedIcon)
    }

    /**
     * Fills the header from the product and also requests the cover through AlbumArtCache; a null
     * product leaves the header unchanged.
     */
    private fun bindProductInfo(product: ProductInfo?) {
        if (product == null) {
            return
        }
        ivAlbumCover.setImage(product.coverUrl)
        // 封面缓存
        AlbumArtCache.getInstance().fetch(this, product.coverUrl ?: "", AlbumArtListener())

        tvAlbumTitle.setText(product.title)
        tvType.setText(product.salePackName)
        // The count text comes from a format resource filled with product.total.
        tvCount.setText(String.format(getString(R.string.audio_count_str), product.total))
        tvTime.setText(TimeFormatter.formatDuration(product.duration))
    }

    /**
     * Replaces the whole queue with this product's audios first, so the NOW_METADATA lookup that
     * follows finds currentAudio's entry in the new queue.
     */
    private fun sendNowMetadata() {
        // 首先更新播放队列
        APP.playQueueManager.setQueue(buildMediaMetadataList())
        // 向服务发送消息，切换到当前歌曲
        val extra = Bundle()
        extra.putParcelable("MEDIA_INFO", APP.playQueueManager.getMusic(currentAudio?.audioId ?: ""))
        val controls = mediaController?.transportControls
        controls?.sendCustomAction("com.midero.mediaplayer.NOW_METADATA", extra)
    }

    // 设置传入的播放动画
    private fun startLoadingAnimation() {
        val rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate)
        rotateAnimation.setInterpolator(LinearInterpolator())
        ivPlayOrPause.startAnimation(rotateAnimation)
    }

    /**
     * Users who are not logged in go to login first; logged-in users get the VIP center web page
     * for their grade.
     */
    private fun promptLoginOrVip() {
        val userBiz = UserBiz.getInstance()
        if (!userBiz.isLoggedIn()) {
            LoginActivity.navigateToLogin()
            return
        }
        MyAccountViewModel.openSubjectWebPage(this, WebViewContract.OpenNewWebPage(), AppConfig.vipCenterUrl(), "", userBiz.getGrade(this))
    }

    private fun init() {
        // Seek bar values are milliseconds and the label shows seconds. For example, 125000
        // becomes 125 and is shown as 02:05.
        progress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                tvCurrent.setText(DateUtils.formatElapsedTime((progress / 1000).toLong()))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                progressDragging = true
            }

            // The seek goes to the service, and dragging stays flagged for three more seconds so
            // that a stale reported position does not pull the thumb back before the new one
            // arrives.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (null != transportControls) {
                    // seek播放进度
                    transportControls?.seekTo(seekBar.progress.toLong())
                    // 开始更新进度
                    uiHandler().postDelayed({ progressDragging = false }, 3000)
                }
            }
        })
        // Only a starting maximum; updateDisplayForMetadata replaces it with each track's duration
        // in milliseconds.
        progress.setMax(MAX_PROGRESS)
        val btnOnClick: (View) -> Unit = onClick@{ v: View ->
            when (v.id) {
                // Toggles between playing and paused from the controller's live state. In any
                // other state it starts currentAudio's queue entry after the pay check.
                R.id.ivPlayOrPause -> {
                    if (null == transportControls) return@onClick
                    if (PlaybackStateCompat.STATE_PLAYING == mediaController!!.playbackState.state) {
                        transportControls?.pause()
                        ivPlayOrPause.setImageResource(R.mipmap.ic_media_play)
                        return@onClick
                    }
                    if (PlaybackStateCompat.STATE_PAUSED == mediaController!!.playbackState.state) {
                        transportControls?.play()
                        ivPlayOrPause.setImageResource(R.mipmap.ic_media_pause)
                        return@onClick
                    }
                    is_loadSeek = false
                    pendingPlay = false
                    // 检测是否可以播放
                    if (checkAuditionAudio(currentAudio)) return@onClick
                    playAudio(APP.playQueueManager.getMusic(currentAudio?.audioId ?: ""))
                    ivPlayOrPause.setImageResource(R.mipmap.ic_media_pause)
                }
                R.id.ivPrevious -> {
                    if (null == transportControls) return@onClick
                    // Previous is refused when the queue has one item or the current index is 0.
                    if ((APP.playQueueManager.getQueueSize() == 1) || (APP.playQueueManager.getCurrentIndex() != -1 && APP.playQueueManager.getCurrentIndex() == 0)) {
                        showToastText(this, getString(R.string.str_first_song))
                        return@onClick
                    }
                    is_loadSeek = false
                    pendingPlay = false
                    transportControls?.skipToPrevious()
                }
                R.id.ivNext -> {
                    if (null == transportControls) return@onClick
                    // Next is refused when the queue has one item or the current item is the last;
                    // for example, with size 5 and index 4 a toast is shown.
                    if ((APP.playQueueManager.getQueueSize() == 1) || APP.playQueueManager.getQueueSize() > 0 && APP.playQueueManager.getCurrentIndex() + 1 == APP.playQueueManager.getQueueSize()) {
                        showToastText(this, getString(R.string.str_last_song))
                        return@onClick
                    }
                    is_loadSeek = false
                    pendingPlay = false
                    transportControls?.skipToNext()
                }
                R.id.llSpeed -> {
                    if (null == transportControls) return@onClick
                    toggleLrcSpeed()
                }
                R.id.llLrc -> toggleLrcView()
                R.id.btnRefresh -> loadAllMedias()
            }
        }
        ivPlayOrPause.singleClick(action = btnOnClick)
        ivPrevious.singleClick(action = btnOnClick)
        ivNext.singleClick(action = btnOnClick)
        llSpeed.singleClick(action = btnOnClick)
        llLrc.singleClick(action = btnOnClick)
        headInfoBoard.singleClick(action = btnOnClick)
        btnRefresh.singleClick(action = btnOnClick)
    }

    private fun highlightByMetadata(metadata: MediaMetadataCompat?) {
        if (null == metadata) {
            return
        }
        val audioId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        highlightAudio(audioId)
    }

    /**
     * In auto mode it only scrolls to the row. Otherwise it scrolls one row above, pauses, rewinds
     * and resets the progress views. The maximum is the audio's duration in seconds times 1000,
     * for example 90 gives 90000.
     */
    private fun highlightAudio(audioId: String?) {
        if (TextUtils.isEmpty(audioId)) {
            return
        }
        var targetIndex = indexOfAudio(audioId ?: "")
        if (isAutoPlayList) {
            recyclerHelper.scrollTo(playList, targetIndex)
        } else {
            recyclerHelper.scrollTo(playList, targetIndex - 1)
            transportControls?.pause()
            transportControls?.seekTo(0)
            progress.max = ((currentAudio?.duration ?: 1000L) * 1000).toInt()
            progress.progress = 0
            progress.secondaryProgress = 0
            tvEnd.text = "00:00"
            tvCurrent.text = "00:00"
        }
    }

    /**
     * 监听到变化的处理
     *
     * @param metadataCompat
     */
    private fun updateDisplayForMetadata(metadataCompat: MediaMetadataCompat?) {
        if (metadataCompat == null) {
            return
        }
        val strAudioInfo = metadataCompat.getString(PlaybackManager.METADATA_KEY_AUDIO_INFO)
        LogUtil.e("audioInfo=$strAudioInfo")
        var audioInfo: AudioInfo? = GsonHelper.fromJson(AudioInfo::class.java, strAudioInfo)
        // 首先获取设置播放进度
        var duration = metadataCompat.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
        if (duration == 0) {
            duration = if (audioInfo == null) 0 else (audioInfo!!.duration * 1000).toInt()
        }
        // 获取设置最大播放进度
        progress.max = duration
        // 设置总的播放时间
        tvEnd.text = DateUtils.formatElapsedTime((duration / 1000).toLong())
        // 设置歌词文本
        updateLrcTexts(audioInfo?.title, audioInfo?.lrcContent)
    }

    /**
     * Marks exactly one row as selected and clears the rest; an index equal to the row count or
     * negative leaves every row unselected.
     */
    private fun updateListSelection(selectIndex: Int) {
        val playListCount = allPlayList.size
        if (selectIndex > playListCount) {
            return
        }
        if (playListCount > 0) {
            for (index in 0 until playListCount) {
                val option = allPlayList[index]
                option.selected = selectIndex == index
                allPlayList[index] = option
            }
        }
    }

    /**
     * 更新播放歌曲
     */
    private fun updateNowPlayToServer() {
        if (currentAudio == null || playListResult == null) {
            return
        }
        // 对于付费歌曲，未支付的不能播放
        if (!currentAudio.canPlay()) {
            return
        }
        val existsNowPlay = playListResult?.currentPlaying != null && currentAudio?.audioId!!.equals(playListResult?.currentPlaying?.audioId!!, ignoreCase = true)
        if (existsNowPlay) {
            return
        }
        // 设置最新状态
        playListResult?.currentPlaying = currentAudio
        // 本地保存
        savePlayListCache()
        // 向服务器更新当前播放音频
        MediaBiz.getInstance().loadAudioResult(this, productInfo?.productId ?: "", currentAudio?.audioId ?: "") { }
    }

    /**
     * Passes the PlaybackStateCompat state code to the adapter and redraws only when that code
     * changes.
     */
    private fun updateAdapterState(targetState: Int) {
        if (null == playListAdapter || targetState == playListAdapter?.playState) {
            return
        }
        playListAdapter?.playState = targetState
        playListAdapter?.notifyDataSetChanged()
    }

    /**
     * 设置选中项
     *
     * @param metadataCompat
     */
    private fun highlightPlayingItem(metadataCompat: MediaMetadataCompat?) {
        if (null == metadataCompat) {
            return
        }
        val audioId = metadataCompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        if (TextUtils.isEmpty(audioId)) {
            return
        }
        val targetIndex = indexOfAudio(audioId)
        if (targetIndex == -1) {
            return
        }
        if (null != playListAdapter) {
            if (targetIndex == playListAdapter?.getSelectedPosition()) {
                return
            }
        }
        updateListSelection(targetIndex)
        playListAdapter?.setSelectedPosition(targetIndex)
        playListAdapter?.notifyDataSetChanged()
    }

    /**
     * The state is stored before updateProgress, which reads playbackState.
     */
    private fun handlePlaybackState(state: PlaybackStateCompat?) {
        if (state == null) {
            return
        }
        LogUtil.i("state==" + state.state)
        playbackState = state
        // 更新语速
        updateSpeed(state.playbackSpeed)
        // 更新Adapter会话状态
        updateAdapterState(state.state)
        // 立刻更新一次时间
        updateProgress()
        when (state.state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                // A track that starts playing without being playable is paused before it can be
                // reported or marked as playing.
                if (!currentAudio.canPlay()) {
                    transportControls?.pause()
                    return
                }
                updateNowPlayToServer()
                APP.setPlaying(true)
                ivPlayOrPause.setImageResource(R.mipmap.ic_media_pause)
                ivPlayOrPause.clearAnimation()
                ivPlayOrPause.isEnabled = true
            }
            PlaybackStateCompat.STATE_PAUSED -> {
                updateNowPlayToServer()
                APP.setPlaying(false)
                ivPlayOrPause.setImageResource(R.mipmap.ic_media_play)
                ivPlayOrPause.clearAnimation()
                ivPlayOrPause.isEnabled = true
            }
            PlaybackStateCompat.STATE_BUFFERING -> {
                updateNowPlayToServer()
                APP.setPlaying(true)
                ivPlayOrPause.setImageResource(R.mipmap.ic_media_loading)
                ivPlayOrPause.isEnabled = false
                startLoadingAnimation()
            }
            PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.STATE_STOPPED -> {
                APP.setPlaying(false)
                progress.progress = 0
                progress.secondaryProgress = 0
                ivPlayOrPause.setImageResource(R.mipmap.ic_media_play)
                ivPlayOrPause.clearAnimation()
                ivPlayOrPause.isEnabled = true
            }
            else -> {
                APP.setPlaying(false)
                ivPlayOrPause.clearAnimation()
                ivPlayOrPause.setImageResource(R.mipmap.ic_media_play)
                ivPlayOrPause.isEnabled = true
                LogUtil.i("Unhandled state " + state.state)
            }
        }
    }

    /**
     * While playing, the position is extrapolated from the last report. For example, with position
     * 10000, 2000 ms elapsed and speed 1.2, the result is 10000 + 2400 = 12400. The bar and the
     * lyric board both get this value.
     */
    private fun updateProgress() {
        LogUtil.i("inSeek=$progressDragging")
        if (progressDragging) {
            return
        }
        if (playbackState == null) {
            playbackState = mediaController?.playbackState
        }
        var currentPosition = playbackState!!.position
        val bufferedPosition = playbackState!!.bufferedPosition
        if (playbackState!!.state == PlaybackStateCompat.STATE_PLAYING) {
            val timeDelta = (SystemClock.elapsedRealtime() - playbackState!!.lastPositionUpdateTime).toInt().toFloat()
            currentPosition += (timeDelta * playbackState!!.playbackSpeed).toLong()
        }
        progress.progress = currentPosition.toInt()
        progress.secondaryProgress = bufferedPosition.toInt()

        // 更新歌词进度
        updateLrcPosition(currentPosition)
    }

    /**
     * Reached from the lyric button and from the panel's close listener; it flips the panel and
     * the button icon together.
     */
    @Synchronized
    fun toggleLrcView() {
        if (null != lrcView) {
            if (lrcView!!.isShowing()) {
                lrcView?.hide()
                lrcOpenStatusView?.setImageResource(R.mipmap.ic_media_lrc)
            } else {
                lrcView?.show()
                lrcOpenStatusView?.setImageResource(R.mipmap.ic_media_lrc_light)
            }
        }
    }

    /**
     * Called from onGlobalLayoutComplete, after the layout pass; closing the panel routes back
     * through toggleLrcView so the icon stays in step.
     */
    fun initLrcView() {
        lrcView?.initTopMargin()
        lrcView?.setOnCloseListener(object : LrcBoardController.CloseListener {
            override fun close() {
                toggleLrcView()
            }
        })
    }

    // 更新歌词文本
    fun updateLrcTexts(title: String?, content: String?) {
        // lrcView is created in onCreate, so calls made before that are ignored.
        if (null != lrcView) {
            lrcView?.setTitle(title ?: "")
            lrcView?.setLrc(content ?: "")
        }
    }

    // 更新播放进度和歌词移动状态
    fun updateLrcPosition(currentPosition: Long) {
        if (null != lrcView) {
            lrcView?.updateProgress(currentPosition)
        }
    }

    /**
     * Added to the lifecycle in onCreate, and used by onThirdpartyPayCompleted to handle the
     * payment event.
     */
    private val eventbusObserver: EventbusObserver = EventbusObserver()
    private var lrcView: LrcBoardController? = null

    /**
     * Plays the queue entry whose id matches the tapped audio, using "" when the audio is null.
     * handleIntent also calls this with findAudioById's result.
     */
    override fun onAudioClick(audioInfo: AudioInfo?) { // 音频点击播放
        is_loadSeek = false
        val queuedAudio = APP.playQueueManager.getMusic(audioInfo?.audioId ?: "") // 获取队列中audioId等于此的对象
        playAudio(queuedAudio)
    }

    /**
     * Paper products build the URL from the paper format with only the product id. Others use
     * product id, topicId, catalogId and saleType, and hide the title bar. Both URLs get
     * "&from=listen" appended. productInfo must be set, and audioInfo as well for non-paper
     * products.
     */
    override fun openListenPage(audioInfo: AudioInfo?) {
        val url = StringBuilder()
        val bean = WebViewContract.OpenNewWebPage()
        if (OnlineBookBean.CATEGORY_TYPE_PAPER == productInfo!!.categoryType) {
            val paperUrlFormat: String = AppConfig.paperListenUrlFormat()
            val paperListenUrl = String.format(paperUrlFormat, productInfo!!.productId)
            url.append(paperListenUrl)
        } else {
            val activityUrlFormat: String = AppConfig.listenUrlFormat()
            val activityListenUrl = String.format(activityUrlFormat, productInfo!!.productId, audioInfo!!.topicId, audioInfo.catalogId, productInfo!!.saleType)
            url.append(activityListenUrl)
            bean.setTitleBarVisible(false)
        }

        url.append("&from=listen")
        bean.url = url.toString()
        WebViewActivity.start(this, bean)
    }

    /**
     * onStart calls this with false to hide the floating player's close view.
     */
    override fun onPlayerVisibilityChanged(visible: Boolean) {
        floatingDragger?.hideCloseView()
    }

    /**
     * Order matters: the layout must exist before init wires its views, and lrcView must be
     * created before handleIntent can bind metadata into it. newIntent is stored because
     * handleIntent reads only that field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        APP = application as App
        setContentView(R.layout.activity_play_main)
        lifecycle.addObserver(eventbusObserver)
        setPageTitle(getString(R.string.title_playing))
        needReloadList = false
        newIntent = intent
        lrcView = LrcBoardController(lrcBoardView) // 歌词面板初始化
        init()
        handleIntent()
    }

    /**
     * Unregisters the callback, and disconnects the browser and broadcasts the notification action
     * only when the app reports the player is no longer in use.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (null != mediaController) {
            mediaController!!.unregisterCallback(mediaCallback)
        }
        if (!APP.isPlayerInUse) {
            APP.mediaBrowser.disconnect()
            val intent: Intent = Intent()
            intent.setAction(MediaNotificationManager.broadcastAction())
            sendBroadcast(intent)
        }
    }

    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        initLrcView()
    }

    /**
     * The reused activity handles the new intent through the same path; needReloadList is reset so
     * only a different product forces the queue to be resent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        newIntent = intent
        needReloadList = false
        handleIntent()
    }

    /**
     * Reconnects when the app's session token differs from the one the controller was built with.
     */
    override fun onResume() {
        super.onResume()
        APP = application as App
        if (mediaController != null && APP.sessionToken != null && mediaController!!.sessionToken != null && mediaController!!.sessionToken != APP.sessionToken) {
            connectMediaSession(APP.sessionToken!!)
        }
    }

    override fun onStart() {
        super.onStart()
        onPlayerVisibilityChanged(false) // 更新播放状态
    }

    companion object {
        private const val MAX_PROGRESS = 1000

        /**
         * An empty productId is omitted, which opens the page in playlist mode. type 1 turns auto
         * play off, and the default Int.MAX_VALUE keeps it on.
         */
        fun start(activity: BaseActivity, productId: String, audioId: String? = null, type: Int = Int.MAX_VALUE) {
            val bundle = Bundle()
            if (!TextUtils.isEmpty(productId)) {
                bundle.putString("product_id", productId)
            }
            if (!TextUtils.isEmpty(audioId)) {
                bundle.putString("audio_id", audioId)
            }
            bundle.putInt("play_type", type)
            ActivityNavigator.startActivity(activity, PlayMainActivity::class.java, bundle, -1)
        }
    }

}
