// Stand-in for the ad SDK helper (not served). It invents no ads: it only reads the saved ADBean
// data, shows the saved image and opens the saved link.
package adutil

import android.app.Activity
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.ad.bean.ADBean
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.util.LogUtil
import com.midero.homeschool.view.AdmireImageView

object AdUtil {

    /** The SDK would prefetch the creatives here; the stand-in loads the image when it is shown. */
    fun prepareAds(activity: Activity, ads: MutableList<ADBean>) {
        LogUtil.d("prepareAds: ${ads.size}")
    }

    /** Valid = has an id and an image, and now lies inside its start/end time (0 = open). */
    fun isValid(ad: ADBean): Boolean {
        if (ad.id.isNullOrEmpty() || ad.imageUrl.isNullOrEmpty()) {
            return false
        }
        val now = System.currentTimeMillis()
        if (ad.startTime > 0 && now < ad.startTime) {
            return false
        }
        return !(ad.endTime > 0 && now > ad.endTime)
    }

    fun canPlay(activity: Activity, ad: ADBean): Boolean {
        return !activity.isFinishing
    }

    /** The first ad left after filtering. */
    fun pickAd(ads: MutableList<ADBean>?): ADBean? {
        return ads?.firstOrNull()
    }

    fun showAd(ad: ADBean, imageView: AdmireImageView) {
        imageView.setImage(ad.imageUrl)
    }

    fun onAdShown(activity: Activity, ad: ADBean) {
        LogUtil.d("ad shown: ${ad.id}")
    }

    /** Opens the ad's link, if it has one. */
    fun onAdClick(activity: BaseActivity, ad: ADBean?) {
        val link = ad?.linkUrl
        if (!link.isNullOrEmpty()) {
            WebViewActivity.startWithUrl(activity, link)
        }
    }
}
