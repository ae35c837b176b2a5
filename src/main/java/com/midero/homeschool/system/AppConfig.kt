/*
 * Builds every server and web-page address from host. API addresses sit under host/api and pages
 * under host/page. Each function builds its string on every call, so a change to host applies to
 * every later call. Callers fill the %s or {key} slots; nothing here fills them.
 */
package com.midero.homeschool.system

/**
 * Every backend and web-page address, built from the one [host] setting. It comes from the system
 * property "homeschool.server" (e.g. "http://127.0.0.1:8080", the stand-in server's base URL);
 * tests set [host] directly. Templates hold "%s" (String.format) or "{key}" (path params).
 */
object AppConfig {
    /**
     * JvmStatic, so Java code can read and set it as a static. The system property is read only
     * when the object initialises, so setting the property later has no effect, while assigning
     * host does.
     */
    @JvmStatic
    var host: String = System.getProperty("homeschool.server", "http://localhost:8080")

    /**
     * With host H, api("vip/status") gives H/api/vip/status; the path takes no leading slash.
     */
    private fun api(path: String) = "$host/api/$path"
    private fun page(name: String) = "$host/page/$name"

    // Web pages
    fun getWrongBookUrl() = page("wrong-book")
    fun agreementUrl() = page("agreement")
    fun privacyUrl() = page("privacy")
    fun vipCenterUrl() = page("vip-center")
    fun getHomeUrl() = page("home")
    /**
     * The %s is the product id, filled with String.format.
     */
    fun productPageUrl() = page("product?id=%s")
    fun paperProductPageUrl() = page("paper-product?id=%s")
    fun videoProductPageUrl() = page("video-product?id=%s")
    fun videoPlayerUrl() = page("video-player")
    /**
     * Unlike the %s pages, the placeholders here are {key} inside the query string, so they are
     * filled by name.
     */
    fun salesPackPageUrl() = page("sales-pack?productId={productId}&salesPackType={salesPackType}")
    /**
     * Four %s slots, filled in order: product id, sales pack type, video id, catalog id.
     */
    fun microLessonPageUrl() = page("micro-lesson?productId=%s&salesPackType=%s&videoId=%s&catalogId=%s")
    fun listenUrlFormat() = page("listen?productId=%s&topicId=%s&catalogId=%s&saleType=%s")
    fun paperListenUrlFormat() = page("paper-listen?productId=%s")
    fun studyPageUrl() = page("study")
    fun sampleReadUrl() = page("sample-read")
    fun readMainUrl() = page("read")
    fun readResultPageUrl() = page("read-result")
    fun reciteUrl() = page("recite")
    fun reciteResultPageUrl() = page("recite-result")

    // User centre (service usercenter; VIP status: go-discovery)
    fun getVipStatusUrl() = api("vip/status")
    fun getPhoneCheckUrl() = api("user/phone/check")
    fun getVerifyCodeUrl() = api("user/verify-code")
    fun getCodeLoginUrl() = api("user/login/code")
    fun getPwdLoginUrl() = api("user/login/pwd")
    fun getRegisterUrl() = api("user/register")
    fun getResetPwdUrl() = api("user/pwd/reset")
    fun getUpdateUserInfoUrl() = api("user/info")
    fun getBindPhoneUrl() = api("user/phone/bind")
    fun getWechatBindUrl() = api("user/wechat")
    /**
     * Same address as getWechatBindUrl.
     */
    fun getUnbindWeChatUrl() = api("user/wechat")
    fun getWechatLoginUrl() = api("user/login/wechat")
    fun requestUserData() = api("user/data")
    fun requestUserVerify() = api("user/verify")

    // Discovery, media, payment, reading
    /** The developers' test machine (ExperimentActivity's H5 page and zips), system property "homeschool.lab"; by default [host]/lab. */
    val labHost: String get() = System.getProperty("homeschool.lab") ?: "$host/lab"

    /**
     * apiHost and getServerHost both return host itself, without the /api part.
     */
    fun apiHost() = host
    fun getServerHost() = host
    fun searchProductsUrl() = api("discovery/products/search")
    fun getProductListUrl() = api("discovery/products")
    fun productFootprintUrl() = api("discovery/footprints")
    fun wrongBookPrintUrl() = api("discovery/wrong-book/print")
    fun boughtProductsUrl() = api("discovery/products/bought")
    fun collectionBooksUrl() = api("discovery/products/collected")
    /**
     * {id} is a path param, filled through the request builder's setPathParams, as
     * ChineseCharacterViewModel does for the catalog.
     */
    fun productCatalogUrl() = api("discovery/product/{id}/catalog")
    fun salesPackUrl() = api("discovery/sales-pack")
    fun productLinkUrl() = api("discovery/product/{productId}/link")
    fun playListUrl() = api("media/product/{id}/playlist")
    fun videoListUrl() = api("media/product/{id}/videos")
    fun audioResultUrl() = api("media/product/{productId}/audio/{audioId}")
    fun consumeUrl() = api("payment/trades")
    fun rechargeUrl() = api("payment/orders")
    fun coinAccountUrl() = api("payment/coin-account")
    fun couponUrl() = api("payment/coupons")
    fun vipCodeUrl() = api("vip/code")
    fun eanBarScanUrl() = api("discovery/ean-bar")
    fun qrCodeUrl() = api("discovery/qrcode")
    /**
     * The Chinese-character tool's filters, fetched without path params.
     */
    fun chineseCharacterFilterUrl() = api("study/chinese-character/filters")
    fun chineseCharacterCatalogUrl() = api("study/chinese-character/{id}/catalog")
    /**
     * Takes two path params: with list L and content C, the recite content is at
     * host/api/recite/L/C and its result is at the same address plus /result.
     */
    fun getReciteContentUrl() = api("recite/{learningListId}/{contentId}")
    fun getReciteResultUrl() = api("recite/{learningListId}/{contentId}/result")
    fun readContentUrl() = api("reading/{learningListId}/{contentId}")
    fun readResultUrl() = api("reading/{learningListId}/{contentId}/result")
    fun readRecommendUrl() = api("reading/recommend/{textId}")
    fun studyCompleteUrl() = api("study/content/{contentId}/complete")
    fun newWordPreviewUrl() = api("study/new-word/{contentId}")
    fun preStudyUrl() = api("study/pre-study/{learningListId}/{contentId}")
    fun textbooksUrl() = api("study/textbooks")
    fun faqLabelsUrl() = api("feedback/faq/labels")
    fun faqFeedbackUrl() = api("feedback/faq")
    fun wrongTopicSaveUrl() = api("discovery/wrong-topic")
}
