package event

/** The user's grade changed; a tabIndex < 0 keeps the current tab selection. */
class GradeEvent(val grade: Int, val tabIndex: Int = -1)
