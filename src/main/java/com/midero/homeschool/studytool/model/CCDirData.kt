package com.midero.homeschool.studytool.model

/**
 * The catalog of one Chinese-character book (data of the catalog request).
 */
class CCDirData {
    var info: Info? = null
    var catalogs: List<CCCatalog>? = null

    class Info {
        var name: String? = null
        var cover: String? = null
    }
}
