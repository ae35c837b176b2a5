/*
 * Drives the book screens end to end under Robolectric against the fake server's BooksArea. Each
 * test seeds products, purchases, favourites or views into the area, clicks through the screens,
 * and rebuilds each started activity from the intent that opened() returns. Lists are checked only
 * after a forced layout, so their view holders exist, and bottom sheets are reached through the
 * fragment manager. Traffic is checked through server.requests by path and query parameters. State
 * the app changes, such as used or collected records, is read back from the area, and setUp calls
 * storedLogin() before every test.
 */
package com.midero.homeschool.main

import com.midero.homeschool.AppTest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.google.android.flexbox.FlexboxLayout
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.discovery.ui.activity.OftenUseBookListActivity
import com.midero.homeschool.discovery.ui.activity.ProductFootprintActivity
import com.midero.homeschool.main.adapter.BookSearchListAdapter
import com.midero.homeschool.main.ui.activity.AssortSearchBookActivity
import com.midero.homeschool.main.ui.activity.BoughtListActivity
import com.midero.homeschool.main.ui.activity.CollectionListActivity
import com.midero.homeschool.main.ui.activity.MainActivity
import com.midero.homeschool.main.ui.activity.MessageActivity
import com.midero.homeschool.main.ui.activity.PastProductListActivity
import com.midero.homeschool.main.ui.activity.SearchBookAct
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.ui.fragment.TabPersonalFragment
import com.midero.homeschool.main.ui.fragment.TabWrongBookFragment
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.mediaplayer.activity.MicroLessonActivity
import com.midero.homeschool.mediaplayer.activity.PlayMainActivity
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.view.BottomSheetDialog
import event.Event
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.BooksArea
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BooksTest : AppTest() {
    /**
     * A getter, so each use looks the area up again on the current server instead of keeping one
     * instance.
     */
    private val area get() = server.area<BooksArea>()
    private val biz get() = UserBiz.getInstance()
    private val phone = "13800000010"

    @Before
    fun setUp() {
        storedLogin()
    }

    /**
     * Reads the URL of the OpenNewWebPage parcelable stored under "_DATA" in the intent that
     * opened cls; the !! fails the test when that extra is missing.
     */
    private fun pageUrl(cls: Class<*> = WebViewActivity::class.java) =
        opened(cls).getParcelableExtra<WebViewContract.OpenNewWebPage>("_DATA")!!.url

    /**
     * Builds cls from the intent that opened it, so the extras the click put there reach the new
     * activity; setup() takes it through create, start and resume.
     */
    private inline fun <reified T : Activity> open(cls: Class<T>) = Robolectric.buildActivity(cls, opened(cls)).setup()

    private fun RecyclerView.row(i: Int): View {
        // measure(0, 0) passes UNSPECIFIED specs and the 100000 px tall layout gives every row
        // room to bind; both run inside the await block, so each try lays the list out again until
        // position i has a view holder.
        await { measure(0, 0); layout(0, 0, 1080, 100000); findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun FragmentActivity.sheetItem(i: Int): View {
        // The sheet is a fragment whose view exists only once its transaction has run, so this
        // waits for that before reading the sheet's item rows.
        await { supportFragmentManager.fragments.any { it is BottomSheetDialog && it.view != null } }
        val sheet = supportFragmentManager.fragments.first { it is BottomSheetDialog }
        return sheet.requireView().findViewById<ViewGroup>(R.id.bottomSheetItems).getChildAt(i)
    }

    /**
     * Adds the product to the area and returns it; by default it sits in category c1, named 同步练习,
     * with online 2 and not overdue.
     */
    private fun book(id: String, title: String, category: String = "c1", name: String = "同步练习", online: Int = 2, overdue: Boolean = false) =
        BooksArea.Product(id, title, category, name, online = online, overdue = overdue).also { area.products += it }

    /** Posted Event(1) (back to the discovery tab) seen by a subscriber. */
    class TabEvents {
        /**
         * Holds the tabId of every Event delivered while this instance is registered.
         */
        val tabs = ArrayList<Int>()
        @Subscribe fun on(e: Event) { tabs += e.tabId }
    }

    @Test
    fun searchShowsHotWordsCategoriesPagesAndPastProducts() {
        // The cached hot word 语文 is stored beforehand; the wait below passes only once the two
        // server words have replaced it, and the store then holds 数学.
        area.hotWords += listOf("数学", "英语")
        AppPreferences.putString(app, "KEY_SEARCH_HOT_WORD", "{\"words\":[\"语文\"]}")
        // With online = 1 this book comes first in both search lists and is shown disabled with
        // its status view.
        book("off", "数学练习 已下架", online = 1)
        (1..25).forEach { book("m$it", "数学练习 $it") }
        (1..2).forEach { book("old$it", "数学练习 旧版 $it", overdue = true) }
        // Books in other categories form their own sections; of these, only 英语练习 matches the
        // second hot word.
        book("p1", "数学试卷", "c2", "试卷")
        book("e1", "英语练习", "c3", "英语")

        val main = main().get()
        // Bridge code 110 from the wrong book page starts SearchBookAct, which is then built from
        // that intent.
        main.supportFragmentManager.fragments.first { it is TabWrongBookFragment }.let {
            (it as TabWrongBookFragment).vBinding.webContent.bridge.passDataToApp(110, null)
        }
        val search = open(SearchBookAct::class.java).get()
        val words = search.findViewById<FlexboxLayout>(R.id.lvHotWord)
        await { words.childCount == 2 && (words.getChildAt(0) as TextView).text == "数学" }
        assertTrue(AppPreferences.getString(app, "KEY_SEARCH_HOT_WORD")!!.contains("数学"))

        words.getChildAt(0).performClick()
        val list = search.mBookList
        // title, 3 books, "more", title, 1 book, contact footer
        await { list.adapter!!.itemCount == 8 }
        // Row 1 is the offline book.
        assertFalse(list.row(1).isEnabled)
        assertEquals(View.VISIBLE, list.row(1).findViewById<View>(R.id.book_status_view).visibility)
        list.row(2).performClick()
        assertEquals(String.format(AppConfig.productPageUrl(), "m1"), pageUrl())
        // 26 counts the c1 matches that are not overdue: the offline book plus m1 to m25. The two
        // overdue books go to the past list instead.
        assertEquals("还有26本相关教辅，点击查看全部", list.row(4).findViewById<TextView>(R.id.footer_info_view).text.toString())

        list.row(4).performClick()
        val assort = open(AssortSearchBookActivity::class.java).get()
        val rows = assort.adapter!!
        // The first page brings 20 of the 26 rows.
        await { rows.itemCount == 20 }
        // The count and the past entry reflect the two overdue books of c1.
        assertEquals("共2本", assort.findViewById<TextView>(R.id.tvCount).text)
        assertEquals(View.VISIBLE, assort.findViewById<View>(R.id.llPast).visibility)
        val assortList = assort.findViewById<ViewGroup>(R.id.swipeRefreshLayout).getChildAt(0) as RecyclerView
        idle()
        // Scrolling to the end asks for page 2.
        assortList.scrollBy(0, 100000)
        repeat(3) { assortList.scrollBy(0, -10); assortList.scrollBy(0, 10) }   // more steps at the end: still one request
        // Page 2 brings the last 6 rows: 20 + 6 = 26.
        await { rows.itemCount == 26 }
        idle()
        // A fling past the end asks for page 3, which returns nothing; the adapter then appends
        // its no-more item, hence 27.
        assortList.fling(0, 20000)
        await { rows.itemCount == 27 }
        idle(1000)
        assertEquals(BookSearchListAdapter.noMoreItemId, rows.dataList.last().id)
        // Only pages 1, 2 and 3 were requested for c1, in that order, so the repeated small
        // scrolls at the end sent no extra request.
        assertEquals(listOf("1", "2", "3"), server.requests.filter { it.path.endsWith("/products/search") && it.params["categoryId"] == "c1" }.map { it.params["currentPage"] })
        assertEquals("数学练习 已下架", rows.dataList[0].basicInfo!!.title)

        // rlPast opens the overdue list of the same category, requested with overdue=yes.
        assort.findViewById<View>(R.id.rlPast).performClick()
        val past = open(PastProductListActivity::class.java).get()
        await { past.getAdapter()!!.itemCount == 2 }
        assertEquals("往期同步练习", past.title.toString())
        assertTrue(server.requests.any { it.path.endsWith("/discovery/products") && it.params["overdue"] == "yes" && it.params["categoryId"] == "c1" })

        // another hot word while both lists are shown: each searches it anew, from the first page
        words.getChildAt(1).performClick()
        await { list.adapter!!.itemCount == 3 }   // title, 1 book, contact footer
        await { server.requests.any { it.params["categoryId"] == "c1" && it.params["keywords"] == "英语" && it.params["currentPage"] == "1" } }
        // The category list searches again for 英语 and, with no match in c1, is emptied and its
        // refresh layout hidden.
        await { rows.itemCount == 0 && assort.findViewById<View>(R.id.swipeRefreshLayout).visibility == View.GONE }

        val box = search.findViewById<TextView>(R.id.etSearch)
        // ENTER on the box starts the search. An empty key and a key with no match both end in the
        // empty view with no rows.
        for (key in listOf("", "无此书")) {
            box.text = key
            box.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            await { search.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
            assertEquals(0, list.adapter!!.itemCount)
        }
        // Cancel finishes the search screen.
        search.findViewById<View>(R.id.tvCancel).performClick()
        assertTrue(search.isFinishing)
    }

    @Test
    fun boughtListAndMyMaterialOpenByTypeReportUseAndDelete() {
        // Four c1 products, bought below with different kinds so that each row opens a different
        // screen.
        book("a1", "听力音频"); book("v1", "微课视频"); book("b1", "同步练习册"); book("p1", "单元试卷")
        val controller = main()
        val main = controller.get()
        login(main, phone)

        // nothing bought: the hint's button goes back to discovery
        val events = TabEvents().also { EventBus.getDefault().register(it) }
        // TabEvents is registered before the click so the posted Event(1) reaches it, and
        // unregistered once the check is done.
        BoughtListActivity.start(main)
        val empty = open(BoughtListActivity::class.java).get()
        // go_to_discovery may not exist right after setup, so wait for it before clicking.
        await { empty.findViewById<View?>(R.id.go_to_discovery) != null }
        empty.findViewById<View>(R.id.go_to_discovery).performClick()
        assertEquals(listOf(1), events.tabs)
        assertTrue(empty.isFinishing)
        EventBus.getDefault().unregister(events)

        // The purchases are audio, video, and two books: one with sales pack type answer and one
        // with null.
        area.buy(phone, BooksArea.Purchase("a1", "listen", "audio"))
        area.buy(phone, BooksArea.Purchase("v1", "lesson", "video"))
        area.buy(phone, BooksArea.Purchase("b1", "answer", "book"))
        area.buy(phone, BooksArea.Purchase("p1", null, "book"))
        // Tab 2 is added straight onto the main activity's content view, so its views can be
        // clicked without switching tabs.
        val tab = MainActivity.createTabFragment(2)
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        idle(1000)   // the recently used list loads for the user and a second after resume, while nothing is used
        // Two GET requests to sales-pack, matching the two loads named above.
        await { server.requests.count { it.method == "GET" && it.path == "/api/discovery/sales-pack" } == 2 }
        tab.requireView().findViewById<View>(R.id.llBought).performClick()
        val bought = open(BoughtListActivity::class.java).get()
        val grid = bought.findViewById<RecyclerView>(R.id.lvBoughtProduct)
        // One row per purchase.
        await { grid.adapter!!.itemCount == 4 }
        // Audio starts PlayMainActivity and video starts MicroLessonActivity; opened() only checks
        // that each intent was started.
        grid.row(0).performClick()
        opened(PlayMainActivity::class.java)
        grid.row(1).performClick()
        opened(MicroLessonActivity::class.java)
        grid.row(2).performClick()
        // A book opens its product page with categoryType=1&from=purchased appended, and its use
        // is reported to the area as b1.
        assertEquals(String.format(AppConfig.productPageUrl(), "b1") + "&categoryType=1&from=purchased", pageUrl())
        await { area.used(phone) == listOf("b1") }
        // one with no sales pack type opens its page too, and reports no use
        grid.row(3).performClick()
        assertEquals(String.format(AppConfig.productPageUrl(), "p1") + "&categoryType=1&from=purchased", pageUrl())

        // a configuration change brings the tab back from its saved state
        val host = Robolectric.buildActivity(MessageActivity::class.java).setup()
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, MainActivity.createTabFragment(2)).commitNow()
        // recreate() saves and restores the host; the single restored fragment must still inflate
        // a view containing llBought.
        host.recreate()
        assertTrue(host.get().supportFragmentManager.fragments.single().view!!.findViewById<View>(R.id.llBought) != null)

        // b1, the only reported use, is the single row of the often used list.
        OftenUseBookListActivity.start(main)
        val often = open(OftenUseBookListActivity::class.java).get()
        await { often.findViewById<RecyclerView>(R.id.lvOftenUse).adapter!!.itemCount == 1 }

        // the recently used grid: loaded a second after resume; long press deletes the record
        controller.pause().resume()
        val used = tab.requireView().findViewById<RecyclerView>(R.id.listUsed)
        await { used.adapter!!.itemCount == 1 }
        // A long press opens the bottom sheet, and item 0 deletes the record on the server; with
        // no rows left the grid is hidden.
        used.row(0).performLongClick()
        main.sheetItem(0).performClick()
        await { area.used(phone).isEmpty() }
        assertEquals(View.GONE, used.visibility)
    }

    @Test
    fun favouritesFootprintsOpenProductsAndCancelOnTheServer() {
        // f1 and f2 are both collected but only f2 is viewed, so the footprint list holds one row.
        book("f1", "收藏一"); book("f2", "收藏二")
        area.collect(phone, "f1"); area.collect(phone, "f2"); area.view(phone, "f2")
        val main = main().get()
        login(main, phone)
        // Tab 2 holds TabPersonalFragment; idle() lets the tab switch run.
        main.vBinding.bootomTabLayout.getTabAt(2)!!.view.performClick()
        idle()
        val me = main.supportFragmentManager.fragments.first { it is TabPersonalFragment }.requireView()
        me.findViewById<View>(R.id.myFavoritesView).performClick()
        // This intent is kept so the favourites screen can be built twice from it.
        val intent = opened(CollectionListActivity::class.java)
        val favourites = Robolectric.buildActivity(CollectionListActivity::class.java, intent).setup().get()
        val list = favourites.findViewById<RecyclerView>(R.id.lvProduct)
        await { list.adapter!!.itemCount == 2 }
        // The cancel guide shows on this first visit, and tvOk hides it.
        val guide = favourites.findViewById<View>(R.id.rlCancelGuide)
        assertEquals(View.VISIBLE, guide.visibility)
        favourites.findViewById<View>(R.id.tvOk).performClick()
        assertEquals(View.GONE, guide.visibility)

        list.row(0).performClick()
        assertEquals(String.format(AppConfig.productPageUrl(), "f1"), pageUrl())
        // Deleting row 0, f1, through the sheet leaves only f2 on the server and one row on
        // screen.
        list.row(0).performLongClick()
        favourites.sheetItem(0).performClick()
        await { area.collected(phone) == listOf("f2") }
        assertEquals(1, list.adapter!!.itemCount)

        // A second screen built from the same intent loads the one remaining favourite and keeps
        // the guide hidden.
        val again = Robolectric.buildActivity(CollectionListActivity::class.java, intent).setup().get()
        await { again.findViewById<RecyclerView>(R.id.lvProduct).adapter!!.itemCount == 1 }
        assertEquals(View.GONE, again.findViewById<View>(R.id.rlCancelGuide).visibility)

        // Opens the footprint screen by its ARouter path; the intent this starts is then built
        // with open().
        ARouter.getInstance().build("/needLogin/productFootprint").navigation(main)
        val footprint = open(ProductFootprintActivity::class.java).get()
        val views = footprint.findViewById<RecyclerView>(R.id.lvFootprint)
        await { views.adapter!!.itemCount == 1 }
        views.row(0).performClick()
        assertEquals(String.format(AppConfig.productPageUrl(), "f2"), pageUrl())
    }
}
