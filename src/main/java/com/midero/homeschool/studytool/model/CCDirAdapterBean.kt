package com.midero.homeschool.studytool.model

/**
 * A row of the catalog list: itemType 65536 = unit header (level 1), 131072 = lesson.
 */
class CCDirAdapterBean(val itemType: Int, val catalog: CCCatalog)
