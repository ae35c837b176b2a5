package webevent

/** Asks an open web page to refresh with this data. */
class WebRefreshEvent(val data: Any?)
