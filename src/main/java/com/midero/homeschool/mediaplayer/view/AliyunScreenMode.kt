package com.midero.homeschool.mediaplayer.view

/** How the player view fills the screen: in its place in the layout, or the whole screen. */
enum class AliyunScreenMode {
    Small, Full
}
