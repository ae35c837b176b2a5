/*
 * Loads the user's coupon data with one request to the payment service, run through
 * CoroutineHelper. The raw response is parsed into a result envelope, and its data is read as a
 * Coupon. That Coupon, or null, is handed to the caller's callback.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import callback.CouponCallback
import com.midero.homeschool.coupon.bean.Coupon
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.util.GsonHelper
import com.midero.toolkit.util.coroutine.CoroutineHelper

class CouponViewModel(application: Application) : AndroidViewModel(application) {

    /** The user's coupons, valid and expired; the callback runs on the main thread, with null on failure. */
    fun loadCoupon(callback: CouponCallback<Coupon>) {
        val app = getApplication<Application>()
        CoroutineHelper.execute({
            val result = NetResultEntity.parse(HttpRequester.RequestBuilder(app, AppConfig.couponUrl())
                .setService("payment")
                .setMethod(1)
                .execute())
            // A failed envelope gives null rather than throwing, so the callback sees the same
            // null here as in the error branch for a thrown failure.
            if (result.isSuccess) GsonHelper.fromJson(Coupon::class.java, result.getData()) else null
        }, onResult = { callback.onResult(it) }, error = { _, _ -> callback.onResult(null) })
    }
}
