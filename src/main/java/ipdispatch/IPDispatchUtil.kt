package ipdispatch

import android.content.Context

/**
 * Server-address dispatch for the signed-in user. The dispatched addresses are cached per user in
 * their own preference file.
 */
object IPDispatchUtil {
    private const val FILE_NAME = "ip_dispatch"

    /**
     * Drops the cached dispatch (on logout), so the next session starts from the configured host.
     */
    fun reset(ctx: Context) {
        ctx.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }
}
