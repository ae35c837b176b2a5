/*
 * Drives the splash-ad screen. It reads a JSON list of ads cached in preferences, drops the ones
 * AdUtil rejects, picks one and shows it on the bound AdSplashView. bindView must be called first,
 * because loadAds, showAdOrSkip and the click handlers all use the lateinit view. loadAds then
 * sets currentAd, which showAdOrSkip reads to choose between starting the countdown and skipping
 * to main. Tapping the ad reports the click and finishes the activity; tapping skip stops the
 * countdown and goes to main.
 */
package com.midero.homeschool.ad.presenter

import adutil.AdUtil
import adview.AdSplashView
import android.app.Activity
import android.text.TextUtils
import com.google.gson.reflect.TypeToken
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.ad.bean.ADBean
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.util.LogUtil
import com.midero.toolkit.util.ClickBinder
import com.midero.toolkit.util.GsonHelper
import prefs.PreferenceStore

class StartADPresenterImpl(private val activity: Activity) : StartADPresenter {
    private var currentAd: ADBean? = null
    lateinit var startADView: AdSplashView

    /**
     * 移除无效或不可播放的广告
     */
    private fun filterAds(ads: MutableList<ADBean>?): MutableList<ADBean>? {
        // Returns null for a null or empty list. Otherwise it removes rejected ads from the passed
        // list itself and returns that same list.
        if (ads == null || ads.size == 0) {
            return null
        }
        AdUtil.prepareAds(activity, ads)
        val iter = ads.iterator()
        while (iter.hasNext()) {
            val ad = iter.next()
            if (!AdUtil.isValid(ad)) {
                iter.remove()
                continue
            }
            val canBePlay = AdUtil.canPlay(activity, ad)
            if (!canBePlay) {
                iter.remove()
                continue
            }
        }
        return ads
    }

    private fun initViewClickEvents() {
        ClickBinder.bind(startADView.getAdImageView()) {
            AdUtil.onAdClick(activity as BaseActivity, currentAd)
            if(currentAd != null) {
                startADView.cancelCountdown()
            }
            activity.finish()
        }
        ClickBinder.bind(startADView.getSkipView()) {
            startADView.cancelCountdown()
            startADView.skipToMain()
        }
    }

    override fun bindView(startADView: AdSplashView) {
        this.startADView = startADView
        // 初始化所有View的点击事件
        initViewClickEvents()
    }

    override fun loadAds() {
        // If nothing is stored, currentAd stays null, so showAdOrSkip goes straight to skipToMain.
        val json = PreferenceStore.getString(activity, "ad_start_data", "", "AD_USER_DATA")
        if (TextUtils.isEmpty(json)) {
            return
        }
        // The anonymous TypeToken keeps the ArrayList<ADBean> element type, which erasure would
        // otherwise lose.
        val value = GsonHelper.fromJson<ArrayList<ADBean>>(json, object : TypeToken<ArrayList<ADBean>>() {})
        if (value == null || value.size == 0) {
            return
        }

        // 筛选广告
        val filtered = filterAds(value)
        var currentAd = AdUtil.pickAd(filtered)
        this.currentAd = currentAd
        if (currentAd != null) {
            startADView.showAdViews()
            LogUtil.i("筛选过后的广告：${currentAd.id!!}")
            AdUtil.showAd(currentAd, startADView.getAdImageView())
            AdUtil.onAdShown(activity, currentAd)
        } else {
            // No playable ad, so hide the ad views and stop any countdown; currentAd stays null
            // for showAdOrSkip.
            startADView.hideAdViews()
            startADView.cancelCountdown()
        }
    }

    override fun showAdOrSkip() {
        // 当前无广告 直接跳过
        if (currentAd == null) {
            startADView.skipToMain()
        } else {
            // 未登录直接跳过广告
            if(UserBiz.getInstance().isLoggedIn()){
                startADView.startCountdown()
            } else {
                startADView.skipToMain()
            }
        }
    }

}
