package event

/** A tab switch kept (sticky) until a login completes, then replayed. */
class TabIdEvent(val tabId: Int)
