/*
 * Converts dp and sp sizes to pixels through the context's display metrics.
 */
package com.midero.toolkit.util

import android.content.Context
import android.util.TypedValue

/**
 * Rounds half up for positive sizes: 2.6 px gives 3.
 */
fun dpToPx(ctx: Context, dp: Float): Int = (dpToPxFloat(ctx, dp) + 0.5f).toInt()

/**
 * The JVM name keeps this extension apart from dpToPx(Context, Float), which has the same static
 * signature.
 */
@JvmName("contextDpToPx")
fun Context.dpToPx(dp: Float): Int = dpToPx(this, dp)

fun dpToPxFloat(ctx: Context, dp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.resources.displayMetrics)

@JvmName("contextDpToPxFloat")
fun Context.dpToPxFloat(dp: Float): Float = dpToPxFloat(this, dp)

fun sp2px(ctx: Context, sp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, ctx.resources.displayMetrics)
