package j5

/** A page URL handed back by the video page when it closes. */
class UrlEvent(val url: String)
