package com.midero.homeschool.discovery.bean

import com.midero.homeschool.main.bean.OnlineBookBean

/**
 * A product the user viewed recently (data.views[] of the footprint list).
 */
class ProductFootprintInfo {
    var product: OnlineBookBean? = null
}
