package callback

/** The coupons loaded, or null when they could not be loaded. */
interface CouponCallback<T> {
    fun onResult(coupon: T?)
}
