package event

/** Asks the home screen to switch to the tab with this id. */
class Event(val tabId: Int)
