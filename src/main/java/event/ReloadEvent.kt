package event

/** Asks the wrong-book page to reload its base data. */
class ReloadEvent
