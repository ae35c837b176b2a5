package com.midero.homeschool.helpcenter

/** Help-centre topics; [topic] names the page. */
enum class HelpEnum(val topic: String) {
    HELP_CENTER_HOME("home")
}
