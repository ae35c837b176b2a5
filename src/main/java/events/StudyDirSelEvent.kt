package events

import com.midero.homeschool.main.bean.StudyChapter

/** A chapter picked on the study-plan board. */
class StudyDirSelEvent(val chapter: StudyChapter)
