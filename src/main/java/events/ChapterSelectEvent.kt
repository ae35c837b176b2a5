package events

import com.midero.homeschool.main.bean.StudyChapter

/** The study plan's current chapter changed; fromUser when the user picked it. */
class ChapterSelectEvent(val chapter: StudyChapter?, val fromUser: Boolean)
