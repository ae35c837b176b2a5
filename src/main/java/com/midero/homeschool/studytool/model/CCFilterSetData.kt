package com.midero.homeschool.studytool.model

/**
 * The grade and volume the user picked, resolved to a book id through the filter options.
 */
class CCFilterSetData(val grade: String, val volume: String, private val filterData: CCFilterData?) {

    /** options[grade][volume].id, or "" when there is no such book. */
    fun findCCId(): String {
        return try {
            val id = filterData?.options?.asJsonObject?.getAsJsonObject(grade)?.getAsJsonObject(volume)?.get("id")
            if (id == null || id.isJsonNull) "" else id.asString
        } catch (e: Exception) {
            ""
        }
    }
}
