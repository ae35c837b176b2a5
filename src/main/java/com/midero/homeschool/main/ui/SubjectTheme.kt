/*
 * Maps each subject name to the background colour that the textbook-edition screens paint behind
 * their content.
 */
package com.midero.homeschool.main.ui

import android.graphics.Color

/** Each subject's colour on the textbook-edition screens. */
enum class SubjectTheme(val subjectName: String, val backgroundColor: Int) {
    LANGUAGE("语文", Color.parseColor("#FFFF8A65")),
    MATH("数学", Color.parseColor("#FF4FC3F7")),
    ENGLISH("英语", Color.parseColor("#FF81C784"));

    companion object {
        /**
         * Exact string match on subjectName; an unknown or differently spelled subject gives null.
         */
        fun fromSubject(subject: String): SubjectTheme? = values().find { it.subjectName == subject }
    }
}
