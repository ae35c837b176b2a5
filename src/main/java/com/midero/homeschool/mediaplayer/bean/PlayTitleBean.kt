package com.midero.homeschool.mediaplayer.bean

/** A catalog title row of the play list. */
class PlayTitleBean {
    var title1: String = ""
    var title2: String = ""
}
