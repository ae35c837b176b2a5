/*
 * Fetches discovery and product data from the backend through HttpRequester and returns it to
 * caller callbacks on the Android main thread. The companion object builds product, video and
 * sales-pack page URLs and opens them in WebViewActivity. Each public load method pairs a private
 * fetch function, run on an io thread, with a deliver function that only invokes the caller's
 * lambda. Most loads use Observable.just("").map; the footprint and wrong-book print loads use
 * RxHelper.execute instead. The only shared state is the lazily created singleton instance. The
 * companion functions use it to send a sales-pack request after opening a page, so the page starts
 * before that request.
 */
package com.midero.homeschool.discovery.biz

import android.text.TextUtils
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.discovery.bean.ProductFootprintInfo
import com.midero.homeschool.main.bean.BoughtProductInfoBean
import com.midero.homeschool.main.bean.CollectionBookBean
import com.midero.homeschool.main.bean.OnlineBookBean
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.thirdparty.reactivex.RxErrorThrowable
import com.midero.toolkit.thirdparty.reactivex.RxHelper
import com.midero.toolkit.thirdparty.reactivex.RxObserver
import com.midero.toolkit.util.GsonHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import r6.KeyValuePair

class DiscoveryBiz {
    /**
     * The fetch runs on Schedulers.io() and the callback runs on the main thread. On a server
     * error, fetchProductUrl has already shown a toast, and result still receives dataAsString. No
     * error consumer is passed to subscribe, so a thrown exception never reaches result.
     */
    fun loadProductUrl(activity: BaseActivity, productId: String, result: (String?) -> Unit) {
        // Observable.just("") emits one empty string only to start the chain. That string arrives
        // as the fetch function's `it` parameter, which the fetch functions never read.
        Observable.just("").map { fetchProductUrl(productId, activity, it) }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { deliverProductUrl(result, it) }
    }

    /**
     * The parsed NetResultEntity reaches result unchanged, so the caller must check it for errors
     * itself.
     */
    fun loadSalesPackEntity(activity: BaseActivity, productId: String, salesPackType: String, result: ((netResultEntity: NetResultEntity) -> Unit)) {
        Observable.just("").map { fetchSalesPackEntity(productId, salesPackType, activity, it) }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { deliverSalesPackEntity(result, it) }
    }

    /**
     * Fire-and-forget: there is no callback, and the caller gets nothing back from this request.
     */
    fun loadSalesPackResult(activity: BaseActivity, productId: String, salesPackType: String) {
        if (productId.isNotEmpty() && salesPackType.isNotEmpty()) {
            Observable.just("").map { fetchSalesPackResult(productId, salesPackType, activity, it) }
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe { showEntityError(it) }
        }
    }

    /**
     * If the "views" list cannot be read, a null list becomes a thrown RxErrorThrowable, which
     * moves it off the success path. deliverFootprintError, the second lambda given to RxObserver,
     * then reports null to the caller instead of an empty list.
     */
    fun loadProductFootprints(activity: BaseActivity, result: (ArrayList<ProductFootprintInfo>?) -> Unit) {
        RxHelper.execute({
            // Sends the single parameter type=product to the go-discovery service, using method
            // code 1.
            val result = HttpRequester.RequestBuilder(activity, AppConfig.productFootprintUrl())
                    .setMethod(1)
                    .setService("go-discovery")
                    .setParameters(listOf(KeyValuePair("type", "product")))
                    .execute()
            val netResultEntity = NetResultEntity.parse(result)
            GsonHelper.fromJson(BoughtProductInfoBean::class.java, result.body, "data")
            // Reads the "views" array out of the entity's data string as a list of
            // ProductFootprintInfo.
            val list = GsonHelper.fromJson("views", netResultEntity.dataAsString, object : TypeToken<ArrayList<ProductFootprintInfo>>() {})
            return@execute list ?: throw RxErrorThrowable("data error!")
        }, RxObserver({ deliverFootprints(result, it) }, { deliverFootprintError(result, it) }))
    }

    /**
     * Only a success lambda is given to RxObserver here, so this method passes no separate failure
     * handling to the caller.
     */
    fun loadBoughtProductDetail(activity: BaseActivity, result: (BoughtProductInfoBean?) -> Unit) {
        Observable.just("").map { fetchBoughtProductDetail(activity, it) }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxObserver({ deliverBoughtProductDetail(result, it) }))
    }

    /**
     * catalogId and grade go out as query parameters, with grade sent under the key "type": grade
     * 3 becomes type="3". productId fills the path parameter "id". A null id becomes "".
     */
    fun loadCatalogEntity(activity: BaseActivity, productId: String?, catalogId: String?,
                          grade: Int, result: (NetResultEntity) -> Unit) {
        Observable.just("").map { fetchCatalogEntity(catalogId, grade, productId, activity, it) }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { deliverCatalogEntity(result, it) }
    }

    /**
     * An error delivers null, the same value fetchCollectionBooks returns for an empty data
     * string, so the caller cannot tell a failure from no data.
     */
    fun loadCollectionBooks(activity: BaseActivity, result: (ArrayList<CollectionBookBean>?) -> Unit) {
        Observable.just("").map { fetchCollectionBooks(activity, it) }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ deliverCollectionBooks(result, it) }, { deliverCollectionBooks(result, null) })
    }

    /**
     * As with collection books, a failed request and an unparsable body both reach the caller as
     * null.
     */
    fun loadBoughtProducts(activity: BaseActivity, result: (BoughtProductInfoBean?) -> Unit) {
        Observable.just("").map { fetchBoughtProduct(activity, it) }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ deliverBoughtProduct(result, it) }, { deliverBoughtProduct(result, null) })
    }

    /**
     * Each of the five keys is always sent, and a null argument becomes an empty string. Example:
     * quizIds = null is sent as quizIds="".
     */
    fun loadWrongBookPrintUrl(activity: BaseActivity, mistakeIds: String?, quizIds: String?, subjectId: String?, gradeId: String?, variants: String?, callback: (NetResultEntity) -> Unit) {
        RxHelper.execute({
            val params = ArrayList<KeyValuePair<String, String>>()
            params.add(KeyValuePair("mistakeIds", mistakeIds ?: ""))
            params.add(KeyValuePair("quizIds", quizIds ?: ""))
            params.add(KeyValuePair("subject", subjectId ?: ""))
            params.add(KeyValuePair("grade", gradeId ?: ""))
            params.add(KeyValuePair("variants", variants ?: ""))
            val result = HttpRequester.RequestBuilder(activity, AppConfig.wrongBookPrintUrl())
                    .setMethod(3)
                    .setParameters(params)
                    .setService("go-discovery")
                    .execute()
            return@execute NetResultEntity.parse(result)
        }, RxObserver({ deliverPrintUrlResult(callback, it) }))
    }

    private fun deliverPrintUrlResult(result: (NetResultEntity) -> Unit, netResultEntity: NetResultEntity) {
        result.invoke(netResultEntity)
    }

    /**
     * Reads the response body into BoughtProductInfoBean, passing the key "data" to
     * GsonHelper.fromJson.
     */
    private fun fetchBoughtProduct(activity: BaseActivity, it: String): BoughtProductInfoBean? {
        val result = HttpRequester.RequestBuilder(activity, AppConfig.boughtProductsUrl())
                .setMethod(1)
                .setService("discovery")
                .execute()
        return GsonHelper.fromJson(BoughtProductInfoBean::class.java, result.body, "data")
    }

    private fun deliverBoughtProduct(result: (BoughtProductInfoBean?) -> Unit, it: BoughtProductInfoBean?) {
        result.invoke(it)
    }

    private fun deliverCollectionBooks(onResult: (ArrayList<CollectionBookBean>?) -> Unit, result: ArrayList<CollectionBookBean>?) {
        onResult.invoke(result)
    }

    /**
     * Returns null without calling Gson when the data string is empty. Otherwise it reads the
     * "products" array from it.
     */
    private fun fetchCollectionBooks(activity: BaseActivity, it: String): ArrayList<CollectionBookBean>? {
        val result = HttpRequester.RequestBuilder(activity, AppConfig.collectionBooksUrl())
                .setMethod(1)
                .setService("discovery")
                .execute()
        val netResultEntity = NetResultEntity.parse(result)
        return if (!TextUtils.isEmpty(netResultEntity.dataAsString)) GsonHelper.fromJson("products", netResultEntity.dataAsString, object : TypeToken<ArrayList<CollectionBookBean>>() {}) else null
    }

    private fun deliverCatalogEntity(result: (NetResultEntity) -> Unit, netResultEntity: NetResultEntity) {
        result.invoke(netResultEntity)
    }

    /**
     * The unused `it` is the empty trigger string from the load chain. productId goes into the URL
     * path, unlike catalog and grade.
     */
    private fun fetchCatalogEntity(catalog: String?, grade: Int, productId: String?, activity: BaseActivity, it: String): NetResultEntity {
        val params = ArrayList<KeyValuePair<String, String>>()
        params.add(KeyValuePair("catalogId", catalog ?: ""))
        params.add(KeyValuePair("type", grade.toString()))
        val pathParams = ArrayList<KeyValuePair<String, String>>()
        pathParams.add(KeyValuePair("id", productId ?: ""))
        val result = HttpRequester.RequestBuilder(activity, AppConfig.productCatalogUrl())
                .setMethod(3)
                .setParameters(params)
                .setPathParams(pathParams)
                .setService("discovery")
                .execute()
        return NetResultEntity.parse(result)
    }

    private fun deliverFootprints(result: (ArrayList<ProductFootprintInfo>?) -> Unit, list: ArrayList<ProductFootprintInfo>?) {
        result.invoke(list)
    }

    private fun deliverFootprintError(result: (ArrayList<ProductFootprintInfo>?) -> Unit, e: Throwable) {
        result.invoke(null)
    }

    private fun fetchBoughtProductDetail(activity: BaseActivity, it: String): BoughtProductInfoBean? {
        val result = HttpRequester.RequestBuilder(activity, AppConfig.salesPackUrl())
                .setMethod(1)
                .setService("discovery")
                .execute()
        return GsonHelper.fromJson(BoughtProductInfoBean::class.java, result.body, "data")
    }

    private fun deliverBoughtProductDetail(result: ((BoughtProductInfoBean?)) -> Unit, it: BoughtProductInfoBean?) {
        result.invoke(it)
    }

    private fun deliverSalesPackEntity(result: ((netResultEntity: NetResultEntity) -> Unit), netResultEntity: NetResultEntity) {
        result.invoke(netResultEntity)
    }

    private fun fetchSalesPackEntity(productId: String, salesPackType: String, activity: BaseActivity, it: String): NetResultEntity {
        val params = ArrayList<KeyValuePair<String, String>>()
        params.add(KeyValuePair("productId", productId))
        params.add(KeyValuePair("salesPackType", salesPackType))
        val result = HttpRequester.RequestBuilder(activity, AppConfig.salesPackUrl())
                .setMethod(4)
                .setParameters(params)
                .setService("discovery")
                .execute()
        return NetResultEntity.parse(result)
    }

    private fun deliverProductUrl(result: (String?) -> Unit, it: String?) {
        result.invoke(it)
    }

    /**
     * productId is sent as a path parameter, not a query parameter. This runs on an io thread, so
     * the error toast is posted with runOnUiThread. The data string is returned whether or not the
     * entity has an error.
     */
    private fun fetchProductUrl(productId: String, activity: BaseActivity, it: String): String? {
        val params = ArrayList<KeyValuePair<String, String>>()
        params.add(KeyValuePair("productId", productId))
        val result = HttpRequester.RequestBuilder(activity, AppConfig.productLinkUrl())
                .setPathParams(params)
                .setMethod(4)
                .setService("discovery")
                .execute()
        val netResultEntity = NetResultEntity.parse(result)
        if (netResultEntity.hasError()) {
            activity.runOnUiThread { showResultToast(activity, netResultEntity) }
        }
        return netResultEntity.dataAsString
    }

    /**
     * Hides the activity's loading indicator before showing the error message, so a spinner
     * started by the caller is cleared on failure.
     */
    private fun showResultToast(activity: BaseActivity, netResultEntity: NetResultEntity) {
        activity.hideLoading()
        showToastText(activity, netResultEntity.errorMessage)
    }

    private fun showEntityError(netResultEntity: NetResultEntity) {
        netResultEntity.errorMessage
    }

    /**
     * Sends the same productId and salesPackType pair as fetchSalesPackEntity, but with method
     * code 3 instead of 4.
     */
    private fun fetchSalesPackResult(productId: String, salesPackType: String, activity: BaseActivity, it: String): NetResultEntity {
        val params = ArrayList<KeyValuePair<String, String>>()
        params.add(KeyValuePair("productId", productId))
        params.add(KeyValuePair("salesPackType", salesPackType))
        val result = HttpRequester.RequestBuilder(activity, AppConfig.salesPackUrl())
                .setParameters(params)
                .setMethod(3)
                .setService("discovery")
                .execute()
        return NetResultEntity.parse(result)
    }

    companion object {
        /**
         * A single shared DiscoveryBiz, created on first access under a lock. The class holds no
         * fields, so every caller shares only its methods.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DiscoveryBiz() }

        /**
         * A non-empty url is used as given. Otherwise openFrom picks a template: 3 uses the paper
         * page, 4 the video page, and any other value, including the default 0, the product page.
         * Example: openFrom=4 with productId "42" opens String.format(videoProductPageUrl(),
         * "42"). openInCurrent sets the refresh flag of the opened page.
         */
        fun openProductWebPage(activity: BaseActivity, productId: String, url: String? = null, openFrom: Int = 0, openInCurrent: Boolean = false) {
            val builder = StringBuilder()
            if (TextUtils.isEmpty(url)) {
                when (openFrom) {
                    1, 2 -> builder.append(String.format(AppConfig.productPageUrl(), productId))
                    3 -> builder.append(String.format(AppConfig.paperProductPageUrl(), productId))
                    4 -> builder.append(String.format(AppConfig.videoProductPageUrl(), productId))
                    else -> {
                        builder.append(String.format(AppConfig.productPageUrl(), productId))
                    }
                }
            } else {
                builder.append(url)
            }
            val openInfo = WebViewContract.OpenNewWebPage()
            openInfo.url = builder.toString()
            openInfo.refresh = openInCurrent
            WebViewActivity.start(activity, openInfo)
        }

        /**
         * Looks up the stored history for the product, with a null id looked up as "", and builds
         * the URL inside the callback. An empty history opens the video product page. Otherwise
         * each JSON entry becomes a query parameter on the player URL. Example:
         * {"t":"30","ep":"2"} gives videoPlayerUrl()?t=30&ep=2.
         */
        fun openThirdpartyVideo(activity: BaseActivity, item: BoughtProductInfoBean.BoughtItemInfo?) {
            if (item == null) {
                return
            }
            val product = item.product!!
            val productId = product.id
            VideoHistoryRepository.loadHistoryValue(activity, productId ?: "") {
                val builder = StringBuilder()
                val openInfo = WebViewContract.OpenNewWebPage()
                if (TextUtils.isEmpty(it)) {
                    val url = String.format(AppConfig.videoProductPageUrl(), product.id)
                    builder.append(url)
                } else {
                    // The "?" is appended before the entries are read, so every entry can be
                    // joined with "&".
                    builder.append(AppConfig.videoPlayerUrl()).append("?")
                    //为视频播放器地址拼接参数
                    if (it.isNotEmpty()) {
                        val obj = JsonParser().parse(it)
                        if (!obj.isJsonNull) {
                            val objItem = obj.asJsonObject
                            val set = objItem.entrySet()
                            if (set != null && set.size > 0) {
                                for (ent in set) {
                                    // Entries with an empty key or a null value are left out of
                                    // the query string.
                                    if (ent != null && !TextUtils.isEmpty(ent.key) && ent.value != null) {
                                        builder.append(ent.key).append("=").append(ent.value.asString).append("&")
                                    }
                                }
                                // Drops the trailing "&" left after the last appended entry.
                                builder.deleteCharAt(builder.lastIndexOf("&"))
                            }
                        }
                    }
                }
                openInfo.url = builder.toString()
                WebViewActivity.start(activity, openInfo)
                // Runs after WebViewActivity.start, so the page opens before the sales-pack
                // request is sent. Empty id or type values make loadSalesPackResult send nothing.
                instance.loadSalesPackResult(activity, productId ?: "", item.salesPackType ?: "")
            }
        }

        /**
         * Returns before opening anything when item or its product is null. Paper and teaching
         * categories get their page template plus categoryType and from=purchased. Any other
         * category opens the sales-pack page with both placeholders filled in.
         */
        fun openPurchasedProduct(activity: BaseActivity, item: BoughtProductInfoBean.BoughtItemInfo?) {
            val product = item?.product ?: return
            val builder = StringBuilder()
            try {
                if (OnlineBookBean.CATEGORY_TYPE_PAPER == product.categoryType) {
                    val url = String.format(AppConfig.paperProductPageUrl(), product.id)
                    // Example: a paper product with id "7" yields
                    // String.format(paperProductPageUrl(), "7") followed by "&categoryType=" plus
                    // the category value and "&from=purchased".
                    builder.append(url).append("&categoryType=").append(product.categoryType).append("&from=purchased")
                } else if (OnlineBookBean.CATEGORY_TYPE_TEACHING == product.categoryType) {
                    val url = String.format(AppConfig.productPageUrl(), product.id)
                    builder.append(url).append("&categoryType=").append(product.categoryType).append("&from=purchased")
                } else {
                    // A null id or salesPackType throws at the !! operator. The catch below then
                    // leaves the builder empty, so the page is opened with an empty URL.
                    val url = AppConfig.salesPackPageUrl().replace("{productId}", product.id!!).replace("{salesPackType}", item.salesPackType!!)
                    builder.append(url)
                }
            } catch (e: Exception) {

            }
            val openInfo = WebViewContract.OpenNewWebPage()
            openInfo.url = builder.toString()
            WebViewActivity.start(activity, openInfo)
            // This is reached even when building the URL failed. Nulls become "", which
            // loadSalesPackResult treats as "send nothing".
            instance.loadSalesPackResult(activity, product.id ?: "", item.salesPackType ?: "")
        }
    }
}
