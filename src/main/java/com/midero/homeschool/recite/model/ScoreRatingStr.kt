package com.midero.homeschool.recite.model

/** The rating text of a recitation's stars. */
class ScoreRatingStr(rating: Float) {
    val ratingStr: String = when {
        rating >= 4.5f -> "背得太棒了，一字不差！"
        rating >= 3.5f -> "背得很好，继续保持！"
        rating >= 2.5f -> "背得还不错，再熟练一些吧！"
        else -> "多读几遍，再来背一次吧！"
    }
}
