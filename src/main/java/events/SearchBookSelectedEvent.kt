package events

import com.midero.homeschool.main.bean.OnlineBookBean

/** A book in the search result list was tapped. */
class SearchBookSelectedEvent(val bean: OnlineBookBean?)
