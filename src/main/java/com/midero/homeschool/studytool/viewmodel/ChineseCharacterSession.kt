package com.midero.homeschool.studytool.viewmodel

import com.midero.homeschool.studytool.model.CCCatalog
import com.midero.homeschool.studytool.model.CCFilterData
import com.midero.homeschool.studytool.model.CCFilterSetData

/**
 * State of the Chinese-character tool shared by its screens: the books on offer, the grade and
 * volume picked, and the catalog entry opened.
 */
class ChineseCharacterSession {
    @Volatile
    private var filterData: CCFilterData? = null
    @Volatile
    private var grade: String = ""
    @Volatile
    private var volume: String = ""

    var selectedCatalog: CCCatalog? = null
        private set

    fun selectCatalog(catalog: CCCatalog) {
        selectedCatalog = catalog
    }

    fun setFilterData(data: CCFilterData?) {
        filterData = data
    }

    fun filterData(): CCFilterData? = filterData

    fun setFilterSet(grade: String, volume: String) {
        this.grade = grade
        this.volume = volume
    }

    fun filterSetData(): CCFilterSetData = CCFilterSetData(grade, volume, filterData)
}
