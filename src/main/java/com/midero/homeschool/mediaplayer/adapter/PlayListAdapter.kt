/*
 * Shows a playlist in a RecyclerView that mixes header rows and audio rows. Each item is a
 * SelectOption whose type picks the row kind and whose data is a PlayTitleBean or an AudioInfo.
 * onCreateViewHolder builds a holder for the type that getItemViewType returns, and
 * onBindViewHolder records the selected position before passing the data to that holder's bind.
 * Audio rows style themselves from the adapter's shared selectedPosition and playState, and report
 * clicks and attachment through OptListener.
 */
package com.midero.homeschool.mediaplayer.adapter

import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.base.AbstractItemAdapter
import com.midero.homeschool.base.BaseViewHolder
import com.midero.homeschool.mediaplayer.bean.PlayTitleBean
import com.midero.mediaplayer.model.AudioInfo
import com.midero.toolkit.view.BaseRecyclerView

/**
 * The activity is only stored and passed to each holder's constructor; neither holder reads it in
 * its own code.
 */
class PlayListAdapter(mActivity: BaseActivity) :
    AbstractItemAdapter<BaseRecyclerView.SelectOption<Any, Boolean>>() {
    private val activity = mActivity
    private var optListener: OptListener? = null
    /**
     * -1 means no row is selected; each audio row's bind compares this with its own layoutPosition
     * to decide whether to highlight itself.
     */
    private var selectedPosition = -1
    /**
     * Read only inside startEqualizerAnimation, so a new value changes the equalizer only when the
     * selected audio row is bound again.
     */
    var playState = -1

    fun setOptListener(optListener: OptListener) {
        this.optListener = optListener
    }


    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    fun setSelectedPosition(selectedPosition: Int) {
        this.selectedPosition = selectedPosition
    }

    fun setAllAudios(allAudios: ArrayList<AudioInfo>) {
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * Returns the type stored in the SelectOption; onCreateViewHolder turns 1 into a header row
     * and any other value into an audio row.
     */
    override fun getItemViewType(position: Int): Int {
        return items!!.get(position).type;
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val selectOpt = items!![position]
        // This only moves selectedPosition to a selected item and never clears it. It runs before
        // bind, so the selected row's own bind already sees its position as selected.
        if (selectOpt.getSelected()!!) selectedPosition = position
        if (holder is PlayTitleViewHolder) {
            // The data cast must match the row type: a header row needs a PlayTitleBean and an
            // audio row needs an AudioInfo, otherwise the cast throws.
            holder.bind(selectOpt.getData() as PlayTitleBean)
        } else (holder as AudioViewHolder)?.let {
            holder.bind(selectOpt.getData() as AudioInfo)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // TYPE_TITLE is 1, and every other view type gets an audio row, not only TYPE_AUDIO.
        if (TYPE_TITLE == viewType) {
            return PlayTitleViewHolder.create(activity, parent)
        } else {
            return AudioViewHolder(
                activity, LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_play_item, parent, false)
            )
        }
    }

    /**
     * Inner, so it can read the adapter's selectedPosition, playState and optListener.
     */
    inner class AudioViewHolder(
        activity: BaseActivity,
        itemView: View
    ) : BaseViewHolder<AudioInfo>(itemView) {
        private val rootLayout = itemView.findViewById<RelativeLayout>(R.id.rl_root)
        private val leftIcon = itemView.findViewById<ImageView>(R.id.iv_left)
        private val titleView = itemView.findViewById<TextView>(R.id.tv_title)
        private val durationView = itemView.findViewById<TextView>(R.id.tv_duration)
        private val statusIcon = itemView.findViewById<ImageView>(R.id.iv_status)

        init {
            // audio is read when the click happens, so the listener gets whatever this row last
            // bound, or null after resetViews.
            statusIcon.setOnClickListener {
                optListener?.onAudioClick(audio)
            }
        }

        private var audio: AudioInfo? = null

        /**
         * Passes the bound audio, which can be null, to onAudioAttached whenever the base holder
         * signals attachment.
         */
        override fun onItemViewAttached(itemView: View) {
            super.onItemViewAttached(itemView)
            optListener?.onAudioAttached(audio)
        }

        fun bind(audio: AudioInfo) {
            // Holders are recycled, so each row first goes back to the unselected defaults before
            // this audio's values are applied.
            resetViews()
            this.audio = audio
            titleView.text = audio.title
            // formatElapsedTime reads the value as seconds, so 125 is shown as 02:05.
            durationView.text = DateUtils.formatElapsedTime(this.audio?.duration ?: 0)
            // A selected row gets an orange title and a light grey background. A locked audio
            // shows the VIP icon there instead of the equalizer.
            if (selectedPosition == layoutPosition) {
                titleView.setTextColor(Color.parseColor("#FF8E00"))
                rootLayout.setBackgroundColor(Color.parseColor("#F8F8F8"))
                if (audio.isLock) {
                    leftIcon.setBackgroundResource(R.mipmap.ic_vip_1)
                } else {
                    startEqualizerAnimation()
                }
            } else {
                // Unselected rows show only a still icon: the VIP icon for locked audio, the grey
                // play icon otherwise.
                leftIcon.setBackgroundResource(if (audio.isLock) R.mipmap.ic_vip_1 else R.mipmap.ic_media_play_gray)
            }
        }


        fun resetViews() {
            // Cleared so that a recycled row cannot report its old audio to the click listener or
            // to onAudioAttached before the next bind.
            this.audio = null
            durationView.text = ""
            titleView.text = ""
            titleView.setTextColor(Color.BLACK)
            leftIcon.clearAnimation()
            leftIcon.setBackgroundResource(R.mipmap.list_item_audio_disable)
            rootLayout.setBackgroundColor(Color.parseColor("#ffffff"))
        }

        fun startEqualizerAnimation() {
            // The background must be set first, because the next line casts it. That cast only
            // holds if ic_equalizer inflates to an AnimationDrawable.
            leftIcon.setBackgroundResource(R.drawable.ic_equalizer)
            val animation =
                leftIcon.background as AnimationDrawable

            // The equalizer runs only while playState is STATE_PLAYING. Any other value, including
            // the initial -1, keeps it stopped.
            when (playState) {
                PlaybackStateCompat.STATE_PLAYING -> animation.start()
                else -> {
                    animation.stop()
                }
            }

        }


    }

    /**
     * Not inner, because header rows use nothing from the adapter's state.
     */
    class PlayTitleViewHolder(
        activity: BaseActivity,
        itemView: View
    ) : BaseViewHolder<PlayTitleBean>(itemView) {
        private val titleView1 = itemView.findViewById<TextView>(R.id.tv_title1)
        private val titleView2 = itemView.findViewById<TextView>(R.id.tv_title2)

        fun bind(titleBean: PlayTitleBean) {
            resetViews()
            // An empty or null line is hidden with GONE rather than left blank, so it takes no
            // space. resetViews makes both lines visible again for the next bind.
            if (TextUtils.isEmpty(titleBean.title1))
                titleView1.visibility = View.GONE
            else titleView1.text = titleBean.title1
            if (TextUtils.isEmpty(titleBean.title2))
                titleView2.visibility = View.GONE
            else titleView2.text = titleBean.title2
        }

        fun resetViews() {
            titleView1.text = ""
            titleView2.text = ""
            titleView1.visibility = View.VISIBLE
            titleView2.visibility = View.VISIBLE
        }

        companion object {
            fun create(activity: BaseActivity, parent: ViewGroup): PlayTitleViewHolder {
                return PlayTitleViewHolder(
                    activity, LayoutInflater.from(parent.context)
                        .inflate(R.layout.layout_play_item_title, parent, false)
                )
            }
        }
    }

    /**
     * Only onAudioClick must be implemented; the other two have empty defaults.
     */
    interface OptListener {
        fun onAudioClick(audio: AudioInfo?)
        fun onAudioAttached(audio: AudioInfo?) {}
        fun openListenPage(audioInfo: AudioInfo?) {}
    }

    /**
     * getTitleType and getAudioType expose the private constants, so code outside the adapter can
     * build SelectOptions with a matching type.
     */
    companion object {
        private val TYPE_TITLE = 1
        private val TYPE_AUDIO = 2

        fun getTitleType(): Int {
            return TYPE_TITLE
        }

        fun getAudioType(): Int {
            return TYPE_AUDIO
        }
    }
}
