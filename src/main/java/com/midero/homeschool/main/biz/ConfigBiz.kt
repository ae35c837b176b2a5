package com.midero.homeschool.main.biz

import android.content.Context
import prefs.PreferenceStore

/**
 * Channel configuration. The server hands out a channel in the X-Yqj-Channel response header
 * (UserBiz saves it); once saved, every request sends it back in the same header.
 */
object ConfigBiz {
    private const val KEY_CHANNEL = "yqj_channel"
    private const val FILE = "GLOBAL_USER_SETTING"

    @Volatile
    var channel: String = ""
        private set

    val isChannelEnabled: Boolean
        get() = channel.isNotEmpty()

    /** Loads the saved channel. */
    fun init(ctx: Context) {
        channel = PreferenceStore.getString(ctx, KEY_CHANNEL, "", FILE) ?: ""
    }

    fun saveChannel(ctx: Context, channel: String) {
        this.channel = channel
        PreferenceStore.putString(ctx, KEY_CHANNEL, channel, FILE)
    }
}
