/*
 * Contract for a splash-ad presenter: bind the view first, then load an ad, then show or skip.
 */
package com.midero.homeschool.ad.presenter

import adview.AdSplashView

interface StartADPresenter {
    fun showAdOrSkip()
    fun bindView(startADView: AdSplashView)
    fun loadAds()
}
