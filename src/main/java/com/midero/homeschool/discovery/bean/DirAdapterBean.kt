package com.midero.homeschool.discovery.bean

/** One row of the catalog board; disabled rows (not online) can't be picked. */
class DirAdapterBean(val type: Int, val id: String, val name: String, val isCur: Boolean, val bought: Boolean, val disabled: Boolean)
