package com.midero.homeschool.main.viewmodel

import androidx.lifecycle.ViewModel
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.discovery.biz.DiscoveryBiz
import com.midero.homeschool.main.bean.BoughtProductInfoBean
import com.midero.homeschool.main.bean.OnlineBookBean

/**
 * The user's study material: purchases, favourites and recently used products, all loaded
 * through DiscoveryBiz. Results arrive on the main thread; null means the load failed or held no
 * data.
 */
class StudyMaterialViewModel : ViewModel() {

    fun loadBoughtProducts(activity: BaseActivity, result: (BoughtProductInfoBean?) -> Unit) {
        DiscoveryBiz.instance.loadBoughtProducts(activity, result)
    }

    fun loadCollections(activity: BaseActivity, result: (List<OnlineBookBean>?) -> Unit) {
        DiscoveryBiz.instance.loadCollectionBooks(activity) { result.invoke(it) }
    }

    fun loadUsedProducts(activity: BaseActivity, result: (BoughtProductInfoBean?) -> Unit) {
        DiscoveryBiz.instance.loadBoughtProductDetail(activity, result)
    }
}
