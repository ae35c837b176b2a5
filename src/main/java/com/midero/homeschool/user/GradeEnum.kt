package com.midero.homeschool.user

/**
 * School grades as the server numbers them: 1-9 for the nine compulsory years, 10-12 for senior
 * high school. 0 means no grade chosen. gradeInfo is the label shown to the user.
 */
enum class GradeEnum(val grade: Int, val gradeInfo: String) {
    PRIMARY1(1, "一年级"),
    PRIMARY2(2, "二年级"),
    PRIMARY3(3, "三年级"),
    PRIMARY4(4, "四年级"),
    PRIMARY5(5, "五年级"),
    PRIMARY6(6, "六年级"),
    PRIMARY7(7, "七年级"),
    PRIMARY8(8, "八年级"),
    PRIMARY9(9, "九年级"),
    SENIOR1(10, "高一"),
    SENIOR2(11, "高二"),
    SENIOR3(12, "高三");

    companion object {
        fun isValidGrade(grade: Int): Boolean {
            return fromGrade(grade) != null
        }

        fun fromGrade(grade: Int): GradeEnum? {
            return values().firstOrNull { it.grade == grade }
        }

        /**
         * The grade as a number in text, e.g. "3"; anything else gives null.
         */
        fun fromGrade(grade: String?): GradeEnum? {
            return grade?.trim()?.toIntOrNull()?.let { fromGrade(it) }
        }

        /** The grade whose label is [info], e.g. "三年级"; null for any other text. */
        fun fromGradeInfo(info: String): GradeEnum? {
            return values().firstOrNull { it.gradeInfo == info }
        }
    }
}
