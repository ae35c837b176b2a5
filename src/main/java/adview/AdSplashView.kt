package adview

import android.widget.TextView
import com.midero.homeschool.view.AdmireImageView

/**
 * The splash screen as seen by StartADPresenter: the ad views, the "跳过 N" skip label and the
 * countdown that leads on to the main screen.
 */
interface AdSplashView {
    fun showAdViews()
    fun hideAdViews()
    fun getAdImageView(): AdmireImageView
    fun getSkipView(): TextView
    fun startCountdown()
    fun cancelCountdown()
    fun skipToMain()
}
