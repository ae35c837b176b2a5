/*
 * Builds a personal page whose taps open other screens, whose header reacts to scrolling and whose
 * contents follow user and VIP-status changes. onCreateContentView only inflates the layout and
 * makes it fill its parent. All work that needs views or measured sizes waits for
 * onGlobalLayoutComplete, which sizes the header background, adds card shadows, binds one shared
 * click listener, attaches the scroll listener and starts observing VIP status. Later, scroll
 * offsets drive updateTitleVisibility, VIP-status emissions drive updateVipIcons, and
 * onUserInfoChanged fills the avatar, name and grade.
 */
package com.midero.homeschool.main.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.discovery.ui.activity.ProductFootprintActivity
import com.midero.homeschool.helpcenter.HelpActivity
import com.midero.homeschool.helpcenter.HelpEnum
import com.midero.homeschool.main.ui.activity.CollectionListActivity
import com.midero.homeschool.main.ui.activity.MessageActivity
import com.midero.homeschool.main.ui.activity.SettingActivity
import com.midero.homeschool.main.viewmodel.VipStudyViewModel
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.studytool.ui.ChineseCharacterDirActivity
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.system.EventTracker
import com.midero.homeschool.user.GradeEnum
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.bean.UserInfo
import com.midero.homeschool.user.bean.VipStatus
import com.midero.homeschool.user.ui.activity.PersonInfoActivity
import com.midero.homeschool.user.viewmodel.MyAccountViewModel
import com.midero.toolkit.thirdparty.fresco.FrescoImageView
import com.midero.toolkit.util.ClickBinder
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.view.RectangleShadowDrawable
import customerservice.ServiceChatLauncher

class TabPersonalFragment(tabId: Int = 3) : BaseTabFragment(tabId) {
    /**
     * The title threshold is 30dp converted to pixels. It is lazy so the conversion runs on first
     * scroll, when baseActivity is available; at density 2 it is 60 px.
     */
    private val scrollDistance: Int by lazy {
        dpToPx(baseActivity, 30f)
    }

    /**
     * This single listener is shared by every view bound in onGlobalLayoutComplete and dispatches
     * on the tapped view's id. An id with no branch here does nothing.
     */
    private val clickListener: (View) -> Unit = { view: View ->
        when (view.id) {
            R.id.btnBell -> {
                MessageActivity.openMessage()
            }
            R.id.btnSetting -> {
                SettingActivity.openSetting()
            }
            R.id.itemOnlineCustomerService -> {
                ServiceChatLauncher.launch(view.context, "", "个人主页(我)", "主界面-我-联系客服")
            }
            R.id.itemHelper -> {
                HelpActivity.start(requireActivity() as BaseActivity, HelpEnum.HELP_CENTER_HOME)
            }
            R.id.vipCenterView -> {
                // The VIP page opens without a title bar, with a transparent head bar and with
                // refresh enabled, and it receives the user's current grade.
                val contract = WebViewContract.OpenNewWebPage()
                contract.isTitleBarVisible = false
                contract.headBarTransparent = true
                contract.refresh = true
                MyAccountViewModel.openSubjectWebPage(
                    baseActivity,
                    contract,
                    AppConfig.vipCenterUrl(),
                    "",
                    UserBiz.getInstance().getGrade(baseActivity)
                );
            }
            R.id.myFavoritesView -> {
                CollectionListActivity.start(baseActivity)
                EventTracker.track(baseActivity, "study_favorite")
            }
            R.id.myFootprintView -> {
                ProductFootprintActivity.start()
            }
            R.id.personInfoView -> {
                PersonInfoActivity.start(activity as BaseActivity)
            }
            R.id.toChineseCharacter -> ChineseCharacterDirActivity.navigate()
        }
    }

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_tab_personal, container, false)
        rootView = view
        // These explicit MATCH_PARENT params make the root fill its parent even when container is
        // null and inflate leaves layoutParams unset.
        rootView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return rootView
    }

    override fun onGlobalLayoutComplete() {
        super.onGlobalLayoutComplete()
        val headBgColorLayout = requireView().findViewById<View>(R.id.headBgColorLayout)
        val layout = headBgColorLayout.layoutParams as ConstraintLayout.LayoutParams
        // The margin is half of the VIP card's measured height, so the coloured header ends midway
        // down the card; a 200 px card gives a 100 px margin. Before layout the height is 0, which
        // is why this runs only after global layout.
        layout.bottomMargin = (requireView().findViewById<View>(R.id.vipCenterView).height / 2f).toInt()
        // Assigning layoutParams back makes the view apply the new margin.
        requireView().findViewById<View>(R.id.headBgColorLayout).layoutParams = layout

        // Both cards get the same shadow colour and an 8dp radius.
        RectangleShadowDrawable.setShadowDrawable(
            requireView().findViewById(R.id.myFavoritesView),
            shadowColor = Color.parseColor("#33A1A1A1"),
            shadowRadius = dpToPx(baseActivity, 8f)
        )
        RectangleShadowDrawable.setShadowDrawable(
            requireView().findViewById(R.id.myFootprintView),
            shadowColor = Color.parseColor("#33A1A1A1"),
            shadowRadius = dpToPx(baseActivity, 8f)
        )
        // Each bound view must have a matching branch in clickListener, or its taps are ignored.
        ClickBinder.bind(requireView().findViewById(R.id.btnBell), action = clickListener)
        ClickBinder.bind(requireView().findViewById(R.id.btnSetting), action = clickListener)
        ClickBinder.bind(
            requireView().findViewById(R.id.itemOnlineCustomerService),
            action = clickListener
        )
        ClickBinder.bind(requireView().findViewById(R.id.itemHelper), action = clickListener)
        ClickBinder.bind(requireView().findViewById(R.id.vipCenterView), action = clickListener)
        ClickBinder.bind(requireView().findViewById(R.id.myFavoritesView), action = clickListener)
        ClickBinder.bind(requireView().findViewById(R.id.myFootprintView), action = clickListener)
        ClickBinder.bind(requireView().findViewById(R.id.personInfoView), action = clickListener)
        ClickBinder.bind(requireView().findViewById(R.id.toChineseCharacter), action = clickListener)

        // Only the vertical offset matters, so every other scroll argument is dropped.
        requireView().findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener { _, _, scrollY, _, _ ->
            updateTitleVisibility(scrollY)
        }
        // The fragment is the lifecycle owner, so updates stop when it is destroyed.
        // updateVipIcons reads VipStudyViewModel's status, and the emitted value only triggers the
        // refresh.
        UserBiz.getInstance().getVipStatusLiveData().observe(this,{
            updateVipIcons(it)
        })
    }

    private fun updateTitleVisibility(scrollY: Int) {
        val titleView = requireView().findViewById<TextView>(R.id.titleView)
        // At density 2 the threshold is 60 px, so scrollY 59 hides the title and 60 shows it.
        // INVISIBLE keeps the title's space, so the header does not shift. Visibility is written
        // only when it changes.
        if (scrollY >= scrollDistance) {
            if (titleView.visibility != View.VISIBLE) {
                titleView.visibility = View.VISIBLE
            }
        } else {
            if (titleView.visibility != View.INVISIBLE) {
                titleView.visibility = View.INVISIBLE

            }
        }
    }

    private fun updateVipIcons(vipStatus: VipStatus?) {
        // All three icons are hidden first, and only the mistake icon can be shown again; the
        // Chinese and math icons always stay hidden.
        requireView().findViewById<ImageView>(R.id.ivChinese).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivMath).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivMistake).visibility = View.GONE
        if (VipStudyViewModel.getVipStatus().isNotesVipMember()) {
            requireView().findViewById<ImageView>(R.id.ivMistake).visibility = View.VISIBLE
        }
    }

    override fun getPrimaryDarkColor(): Int {
        // The tab reports the accent colour as its primary dark colour.
        return resources.getColor(R.color.colorAccent)
    }

    override fun onUserInfoChanged(userInfo: UserInfo?) {
        // A null userInfo leaves the header unchanged. A grade that GradeEnum does not recognise
        // yields null and clears the grade text.
        userInfo?.let {
            requireView().findViewById<FrescoImageView>(R.id.headImageView).setImage(it.portrait)
            requireView().findViewById<TextView>(R.id.nameView).text = it.name
            requireView().findViewById<TextView>(R.id.gradeView).text =
                GradeEnum.fromGrade(it.grade)?.gradeInfo
        }

    }

    override fun initStatusBar(savedInstanceState: Bundle?) {
        super.initStatusBar(savedInstanceState)
    }
}
