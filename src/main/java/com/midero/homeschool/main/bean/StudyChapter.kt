package com.midero.homeschool.main.bean

import android.util.SparseArray

/** A chapter of the study plan: level-1 chapters head the level-2 ones listed after them. */
class StudyChapter(var id: String? = null, var name: String? = null, var isLevel1: Boolean = false)

/** One row of the study-plan board. */
class StudyDirAdapterBean(val type: Int, val chapter: StudyChapter, val selected: Boolean)

/** A subject's study plan: its chapters in groups (group index -> chapters) and its server id. */
class VipStudySubjectData(var learningServerId: String? = null) {
    val chapterMap = SparseArray<ArrayList<StudyChapter>>()
}
