package com.midero.homeschool.user

/**
 * Subjects; index starts at 1 so that 0 means none chosen. subjectName is the label shown and sent.
 */
enum class SubjectEnum(val index: Int, val subjectName: String) {
    CHINESE(1, "语文"),
    MATH(2, "数学"),
    ENGLISH(3, "英语");
}
