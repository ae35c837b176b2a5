package com.midero.homeschool.util

import androidx.recyclerview.widget.DefaultItemAnimator

/** Item animator without the change cross-fade, so rows updated in place do not flash. */
class NoFalshItemAnimator : DefaultItemAnimator() {
    init {
        supportsChangeAnimations = false
    }
}
