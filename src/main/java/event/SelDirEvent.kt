package event

/** A catalog picked on the catalog board (its id). */
class SelDirEvent(val id: String)
