package events

/** A hot word was picked; the search screen searches for it. */
class SearchHotWordEvent(val keyword: String)
