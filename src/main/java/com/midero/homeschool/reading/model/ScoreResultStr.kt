package com.midero.homeschool.reading.model

/** The rating text of a reading from its average pronunciation and fluency (0..100). */
class ScoreResultStr(pron: Double, flu: Double) {
    val text: String = when {
        pron >= 90 && flu >= 90 -> "读得太棒了，字正腔圆！"
        pron >= 70 && flu >= 70 -> "读得很好，继续保持！"
        pron >= 70 -> "读得很准，再流利一些会更好！"
        else -> "多听听范读，再来一次吧！"
    }
}
