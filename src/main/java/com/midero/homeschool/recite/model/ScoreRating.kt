package com.midero.homeschool.recite.model

/** The stars (0..5, in halves) of a recite score (0..100): 20 points a star. */
class ScoreRating(score: Float) {
    val rating: Float = (Math.round(score.coerceIn(0f, 100f) / 10f) / 2f)
}
