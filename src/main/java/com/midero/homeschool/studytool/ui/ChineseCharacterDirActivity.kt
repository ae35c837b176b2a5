/*
 * Shows the Chinese character catalog list, but only after a VIP check. Once layout completes,
 * checkVipStatus refreshes the status: a missing superVip closes the screen after a toast, an
 * invalid one shows a card dialog whose close also leaves, and a valid one runs initData. initData
 * loads filter data on the IO dispatcher into the shared session. If a cached grade and volume
 * selection resolves in those options, the catalog loads directly; otherwise the settings dialog
 * opens, and when it finishes the cache is reset and loadDirData fills the adapter. Tapping a row
 * stores its catalog in the session before the chapter screen opens.
 */
package com.midero.homeschool.studytool.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.viewModelScope
import com.alibaba.android.arouter.facade.annotation.Route
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.studytool.adapter.CCDirListAdapter
import com.midero.homeschool.studytool.model.CCDirAdapterBean
import com.midero.homeschool.studytool.ui.view.CCSetView
import com.midero.homeschool.studytool.viewmodel.ChineseCharacterSession
import com.midero.homeschool.studytool.viewmodel.ChineseCharacterViewModel
import com.midero.homeschool.user.GradeEnum
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.ui.fragment.VipGetCardDialogFragment
import com.midero.homeschool.user.viewmodel.MyAccountViewModel
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.util.StatusBarHelper
import com.midero.homeschool.util.showToastText
import com.midero.homeschool.view.AdmireImageView
import com.midero.homeschool.view.AdmireListView
import com.midero.toolkit.util.captureView
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.util.singleClick
import com.midero.toolkit.view.BoardShadowDrawable
import com.midero.toolkit.view.RectangleDrawable
import com.qfleng.cvkit.CvHelper
import com.qfleng.cvkit.cv.Mat
import event.UserRefreshEvent
import com.alibaba.android.arouter.launcher.ARouter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Route(group = "needLogin", path = "/needLogin/chineseCharacterDir")
class ChineseCharacterDirActivity : BaseActivity() {
	companion object {
		fun navigate() {
			val params = Bundle()
			params.putString(
				"NEED_TO_TARGET_UI_AFTER_LOGIN",
				"NEED_TO_TARGET_UI_AFTER_LOGIN"
			)
			ARouter.getInstance().build("/needLogin/chineseCharacterDir")
				.with(params).navigation()
		}
	}

	/**
	 * Resolved lazily on first use; the adapter callback and loadDirData call session() directly,
	 * so all three go through the same static accessor.
	 */
	val share: ChineseCharacterSession by lazy {
		ChineseCharacterViewModel.session()
	}
	val viewModel: ChineseCharacterViewModel by viewModels()
	/**
	 * The callback ignores position and writes row.catalog into the session first, so the
	 * selection is already stored when the chapter screen is opened.
	 */
	val adapter: CCDirListAdapter = CCDirListAdapter { position, row ->
		val session = ChineseCharacterViewModel.session()
		session.selectCatalog(row.catalog)
		ChineseCharacterChapterActivity.navigate()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		setUseDefaultStatusBar(false)
		StatusBarHelper.setTransparent(this)
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_chinese_character_dir)
		// Initialised here, before showSetDialog can use CvHelper to blur a screenshot.
		CvHelper.init()

		BoardShadowDrawable.applyTo(
			findViewById(R.id.listBoardTopView),
			intArrayOf(Color.parseColor("#FEFBF5")),
			shadowColor = Color.parseColor("#33F4B431")
		)

		RectangleDrawable.applyTo(
			findViewById<AppCompatTextView>(R.id.tvSelContentInfo),
			intArrayOf(Color.parseColor("#9AFFE080")),
			dpToPx(this, 180f),
		)

		findViewById<AppCompatTextView>(R.id.tvSelContentInfo).singleClick {
			showSetDialog()
		}

		val listView = findViewById<AdmireListView>(R.id.listView)
		listView.adapter = adapter
	}

	override fun onGlobalLayoutComplete(rootView: View) {
		super.onGlobalLayoutComplete(rootView)
		// The check runs only after layout, so a later showSetDialog capture of the decor view has
		// drawn content to blur.
		checkVipStatus()
	}

	override fun onResume() {
		super.onResume()
		// A UserRefreshEvent, such as the one posted after the dialog's confirm, reruns the whole
		// VIP check.
		EventBus.subscribe(UserRefreshEvent::class.java) {
			checkVipStatus()
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		EventBus.unsubscribe(UserRefreshEvent::class.java)
	}

	private fun checkVipStatus() {
		UserBiz.getInstance().refreshVipStatus(this) { status ->
			if (status.superVip == null) {
				showToastText(this@ChineseCharacterDirActivity, resources.getString(R.string.cc_not_support))
				uiHandler().postDelayed({ goBack() }, 1000)
				return@refreshVipStatus
			}

			// The !! holds because the null case already returned above.
			if (status.superVip!!.valid) {
				initData()
			} else {
				//not open vip
				val dialogContent = VipGetCardDialogFragment.DialogContent()
				dialogContent.imageResId = R.mipmap.card_preferential_wrongbook
				dialogContent.confirmListener = (object : VipGetCardDialogFragment.OnConfirmListener {
					override fun onConfirm() {
						MyAccountViewModel.openSubjectWebPage(
							this@ChineseCharacterDirActivity,
							WebViewContract.OpenNewWebPage(),
							AppConfig.getHomeUrl(),
							"",
							UserBiz.getInstance().getGrade(this@ChineseCharacterDirActivity)
						)
						// Posting the refresh 500 ms after opening the web page reaches the
						// subscription made in onResume, which runs checkVipStatus again.
						uiHandler().postDelayed({
							EventBus.post(UserRefreshEvent())
						}, 500)
					}
				})
				val cardDialog = VipGetCardDialogFragment()
				cardDialog.content = dialogContent
				cardDialog.closeListener = {
					goBack()
				}
				cardDialog.show(supportFragmentManager, "")
				// Turns off dismissal by touching outside; the safe call skips this if dialog is
				// still null right after show().
				cardDialog.dialog?.setCanceledOnTouchOutside(false)
			}
		}
	}

	private fun initData() {
		viewModel.viewModelScope.launch(Dispatchers.Main) {
			val filterData = withContext(Dispatchers.IO) {
				viewModel.loadFilterData(this@ChineseCharacterDirActivity)
			}
			share.setFilterData(filterData)
			// A null result ends the flow here, so neither the list nor the settings dialog
			// appears.
			if (share.filterData() == null) {
				return@launch
			}
			if (withContext(Dispatchers.IO) {
					viewModel.hasCache()
				}) {
				// The cache only counts when options[grade][volume] exists: for grade G and volume
				// V, options must hold an object at G and another at V inside it. A missing key
				// gives null, and a wrong JSON type throws; both count as invalid and fall back to
				// the settings dialog.
				val valid = try {
					val filterSetData = share.filterSetData()
					val ccId =
						share.filterData()?.options?.asJsonObject?.getAsJsonObject(filterSetData.grade)
							?.getAsJsonObject(filterSetData.volume)
					ccId != null && !ccId.isJsonNull
				} catch (e: Exception) {
					false
				}
				if (valid) {
					uiHandler().post {
						loadDirData()
					}
				} else {
					showSetDialog()
				}
			} else {
				showSetDialog()
			}
		}
	}

	@SuppressLint("SetTextI18n")
	private fun loadDirData() {
		val session = ChineseCharacterViewModel.session()
		val filterSetData = session.filterSetData()
		// An empty ccId means the selection maps to no character set, so no label, loading
		// indicator or request follows.
		val ccId = filterSetData.findCCId()
		if (ccId.isEmpty()) {
			return
		}

		val gradeEnum = GradeEnum.fromGrade(filterSetData.grade)
		// Falls back to the raw grade string when GradeEnum has no match, so the label reads as
		// grade·volume either way.
		val grade = gradeEnum?.gradeInfo ?: filterSetData.grade
		findViewById<AppCompatTextView>(R.id.tvSelContentInfo).text = "${grade}·${filterSetData.volume}"

		showLoading()

		viewModel.viewModelScope.launch(Dispatchers.Main) {
			val dirData = withContext(Dispatchers.IO) {
				viewModel.fetchDirData(this@ChineseCharacterDirActivity, ccId)
			}
			// Loading is hidden even when dirData is null; in that case the list below ends up
			// empty.
			hideLoading()
			val info = dirData?.info
			if (info != null) {
				findViewById<AdmireImageView>(R.id.coverView).setImage(info.cover)
			}
			val adapterDatas = ArrayList<CCDirAdapterBean>()
			dirData?.catalogs?.forEach {
				// level 1 catalogs and deeper ones use different item types
				val itemType =
					if (1 == it.level) {
						CCDirListAdapter.TYPE_UNIT
					} else {
						131072
					}
				adapterDatas.add(CCDirAdapterBean(itemType, it))
			}
			// Clearing before setItems replaces the previous catalog instead of appending to it,
			// which matters when a settings change triggers a reload.
			adapter.clear()
			adapter.setItems(adapterDatas)
		}
	}

	private fun showSetDialog() {
		// The window is captured, blurred with a size of 61 through a temporary Mat, and written
		// back into bmp before the Mat is released; the blurred bitmap is passed to the settings
		// view.
		captureView(window.decorView, this) { bmp ->
			val tempMat = Mat()
			CvHelper.bitmapToMat(bmp, tempMat)
			CvHelper.blur(tempMat, 61)
			CvHelper.matToBitmap(tempMat, bmp)
			tempMat.release()

			val view = CCSetView.create(this, bmp)
			view.setOnSetDoneListener {
				uiHandler().post {
					// On completion the cache is reset and the catalog is reloaded from the
					// session's current selection.
					viewModel.resetCache()
					loadDirData()
				}
			}
			view.show(supportFragmentManager, null)
		}
	}
}
