/*
 * Shows a feedback form for one chosen label, where the label's data decides which of the text,
 * image and contact inputs appear and which are required. onCreate reads the pre-info and label
 * beans from the intent and binds each input. The text watchers and the image chooser write into
 * the activity's fields, and each change calls updateCommitButtonState, so the send button is
 * enabled only when every required input has a value. Styling, the keyboard watcher, the delayed
 * help bubble and the send button's click are set up in onGlobalLayoutComplete. On send,
 * commitFeedback first uploads the local image if it has no uploaded URL yet, then runs again to
 * build an FAQCommitBean and submit it through the view model.
 */
package com.midero.homeschool.feedbackcenter.activity

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.transition.Explode
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.ViewModelProviders

import com.daasuu.bl.BubbleLayout
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.feedbackcenter.bean.FAQCommitBean
import com.midero.homeschool.feedbackcenter.bean.FAQLabelBean
import com.midero.homeschool.feedbackcenter.bean.FAQPreBean
import com.midero.homeschool.feedbackcenter.viewmodel.FAQFeedbackViewModel
import com.midero.homeschool.main.ui.activity.DialogActivity
import com.midero.homeschool.thirdparty.aliyun.AliYunOSSHelper
import com.midero.homeschool.util.FileManagerHelper
import com.midero.homeschool.util.PhotoChoiceUtil
import com.midero.homeschool.util.showToastText
import com.midero.homeschool.view.AdmireImageView
import com.midero.homeschool.view.BottomSheetDialog
import com.midero.homeschool.view.CustomScrollView
import com.midero.homeschool.view.KeyboardRelativeLayout
import com.midero.toolkit.util.ClickBinder
import com.midero.toolkit.util.KeyboardUtil
import com.midero.toolkit.util.UriHelper
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.util.toJsonString
import com.midero.toolkit.view.BoardShadowDrawable
import com.midero.toolkit.view.DashBorderDrawable
import com.midero.toolkit.view.RectangleDrawable

import upload.UploadProgressCallback

/**
 * The form state lives in the nullable fields below; the private helpers that take an activity
 * parameter are always passed this same instance.
 */
class FAQFeedbackEditActivity : BaseActivity() {

    // 反馈的前置信息
    private var preBean:FAQPreBean? = null
    // 标签bean
    private var labelBean:FAQLabelBean.LabelBean? = null
    // 反馈的图片地址
    private var imagePath:String? = null
    // 反馈内容
    private var contentText:String? = null
    // 联系方式
    private var contactText:String? = null
    // 已经上传的图片地址
    private var uploadedImageUrl:String? = null

    // 根布局
    private var rootView:View? = null
    // 键盘监听
    private var keyboardListener: KeyboardRelativeLayout.KeyboardWatcher? = null

    /**
     * Scoped to this activity through ViewModelProviders, so commitFeedback always uses one
     * instance.
     */
    private val feedbackViewModel: FAQFeedbackViewModel by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProviders.of(this).get(FAQFeedbackViewModel::class.java)
    }

    // 底部按钮布局 控件ID=bottomBtnLayout
    val bottomBtnLayoutView : View by lazy {
        findViewById<View>(net.yiqijiao.ctb.R.id.bottomBtnLayout)
    }

    // 选中的标签名字 控件ID=sel_label_name_view
    val labelNameView : TextView by lazy {
        findViewById<TextView>(R.id.sel_label_name_view)
    }

    // 底部发送按钮控件 控件ID=btn_commit_view
    val commitButton : View by lazy {
        findViewById<View>(R.id.btn_commit_view)
    }

    // 内容输入布局 控件ID=faq_des_label_layout_view
    val contentLayoutView : View by lazy {
        findViewById<View>(R.id.faq_des_label_layout_view)
    }

    // 内容的必填 控件ID=faq_des_must_flag_view
    val contentMustFlagView : View by lazy {
        findViewById<View>(R.id.faq_des_must_flag_view)
    }

    // 内容输入数量 控件ID=faq_des_txt_count_view
    val contentCountView : TextView by lazy {
        findViewById<TextView>(R.id.faq_des_txt_count_view)
    }

    // 内容输入 控件ID=faq_des_txt_input_view
    val contentInputView : EditText by lazy {
        findViewById<EditText>(R.id.faq_des_txt_input_view)
    }

    // 图片布局 控件ID=faq_upload_image_label_layout_view
    val uploadLayoutView : View by lazy {
        findViewById<View>(R.id.faq_upload_image_label_layout_view)
    }

    // 图片的必填 控件ID=faq_upload_image_must_flag_view
    val uploadMustFlagView : View by lazy {
        findViewById<View>(R.id.faq_upload_image_must_flag_view)
    }

    // 上传的图片 控件ID=faq_upload_image_item_view
    val uploadImageView : AdmireImageView by lazy {
        findViewById<AdmireImageView>(R.id.faq_upload_image_item_view)
    }

    // 上传图片的提示 控件ID=faq_upload_image_label_view
    val uploadLabelView : TextView by lazy {
        findViewById<TextView>(R.id.faq_upload_image_label_view)
    }

    // 联系方式的布局 控件ID=faq_contact_label_layout_view
    val contactLayoutView : View by lazy {
        findViewById<View>(R.id.faq_contact_label_layout_view)
    }

    // 联系方式的必填 控件ID=faq_contact_must_flag_view
    val contactMustFlagView : View by lazy {
        findViewById<View>(R.id.faq_contact_must_flag_view)
    }

    // 联系方式 控件ID=faq_contact_input_view
    val contactInputView : EditText by lazy {
        findViewById<EditText>(R.id.faq_contact_input_view)
    }

    // 控件ID=sel_label_name_layout_view
    val labelNameLayoutView : View by lazy {
        findViewById<View>(R.id.sel_label_name_layout_view)
    }

    // 问题帮助气泡 控件ID=label_help_bubble_view
    val labelHelpBubble : BubbleLayout by lazy {
        findViewById<BubbleLayout>(R.id.label_help_bubble_view)
    }

    // 帮助标签文本 控件ID=label_help_bubble_txt_view
    val labelHelpTextView : TextView by lazy {
        findViewById<TextView>(R.id.label_help_bubble_txt_view)
    }

    // 标签帮助图标 控件ID=label_help_bubble_icon_view
    val labelHelpIconView : View by lazy {
        findViewById<View>(R.id.label_help_bubble_icon_view)
    }

    // 滚动控件 控件ID=scroll_view
    val scrollView : CustomScrollView by lazy {
        findViewById<CustomScrollView>(R.id.scroll_view)
    }

    // 滚动底部空白 控件ID=scroll_bottom_span_view
    val scrollBottomSpanView : View by lazy {
        findViewById<View>(R.id.scroll_bottom_span_view)
    }

    // 上传背景 控件ID=faq_upload_image_bg_view
    val uploadBgView : ImageView by lazy {
        findViewById<ImageView>(R.id.faq_upload_image_bg_view)
    }

    // 输入框背景色
    val backgroundGrayColor : Int by lazy {
        resources.getColor(R.color.background_gray)
    }

    /**
     * 是否存在提示
     */
    private fun hasAnnotation(bean:FAQLabelBean.LabelBean) = bean.inputAnnotation?.exists == true

    /**
     * 判断触点是否在当前获得焦点的 EditText 之外
     */
    private fun isTouchOutsideEditText(view: View?, event: MotionEvent): Boolean {
        // A null focus or a focus on a non-EditText returns false, so the keyboard is only hidden
        // while an EditText holds focus.
        if (view == null || view !is EditText) {
            return false
        } else {
            // Compares window coordinates of the view with the event position. The bounds are
            // strict, so a touch exactly on an edge counts as outside. Example: a view at (20,100)
            // sized 200x50 is "inside" for x in (20,220) and y in (100,150), so a touch at
            // (30,160) returns true.
            val location = intArrayOf(0, 0)
            view.getLocationInWindow(location)
            val topY = location[1]
            val bottomY = topY + view.height
            val startX = location[0]
            val endX = startX + view.width
            val x = event.x
            val y = event.y
            return !(x > startX && x < endX && y > topY && y < bottomY)
        }
    }

    /**
     * 点击了标签帮助文本控件
     * 控件ID=label_help_bubble_txt_view 控件类型=view
     * @return Unit 方法的返回类型
     */
    private fun openLabelHelp(activity:FAQFeedbackEditActivity,view: View) {
        // Only wired up when hasAnnotation is true; the bubble is hidden before the help page
        // opens.
        activity.labelHelpBubble.visibility = View.GONE
        val helpUrl = activity.labelBean!!.inputAnnotation!!.url!!
        FAQFeedbackHelpActivity.start(activity,helpUrl)
    }

    /**
     * 点击返回图标
     * 控件ID=selLabelCancelView 控件类型=view
     * @return Unit 方法的返回类型
     */
    private fun onBackClick(activity:FAQFeedbackEditActivity,view: View) {
        activity.goBack()
    }

    /**
     * 点击上传图片
     * 控件ID=faq_upload_image_item_view 控件类型=view
     * @return Unit 方法的返回类型
     */
    private fun onImageUploadClick(activity:FAQFeedbackEditActivity,view: View) {
        activity.showImageSelectDialog()
    }

    /**
     * 在标签名字布局下方显示帮助气泡,并随滚动调整位置
     * @return Unit 方法的返回类型
     */
    private fun positionLabelHelpBubble(activity:FAQFeedbackEditActivity): Unit {
        // Places the bubble right under the label-name layout by using that layout's bottom as the
        // top margin. The cast needs the bubble's parent to be a RelativeLayout. It is called 500
        // ms after layout, so the bottom value is already measured.
        val lp = activity.labelHelpBubble.layoutParams as RelativeLayout.LayoutParams
        lp.topMargin = activity.labelNameLayoutView.bottom
        activity.labelHelpBubble.layoutParams = lp
        activity.labelHelpBubble.visibility = View.VISIBLE
        activity.findViewById<View>(R.id.bubblelayout_close_view)
            .setOnClickListener { view -> hideLabelHelpBubble(activity,view) }
        // While the bubble is visible, each scroll shifts it by the new scroll offset, posted to
        // the UI handler, so it stays next to the label; scrolls are ignored while it is hidden.
        activity.scrollView.setOnScrollListener(object : CustomScrollView.OnScrollListener {
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                if (activity.labelHelpBubble.visibility == View.VISIBLE) {
                    activity.uiHandler().post {
                        offsetLabelHelpBubble(activity, t)
                    }
                }
            }
        })
    }

    /**
     * 设置标签提示的位置
     * @return Unit 方法的返回类型
     */
    private fun offsetLabelHelpBubble(activity:FAQFeedbackEditActivity,offset: Int) {
        val lp = activity.labelHelpBubble.layoutParams as RelativeLayout.LayoutParams
        // Example: label bottom at 300 px and scrolled to t=120 gives a top margin of 180.
        lp.topMargin = activity.labelNameLayoutView.bottom - offset
        activity.labelHelpBubble.layoutParams = lp
    }

    /**
     * 关闭帮助气泡
     * 控件ID=bubblelayout_close_view
     * @return Unit 方法的返回类型
     */
    private fun hideLabelHelpBubble(activity:FAQFeedbackEditActivity,view: View) {
        activity.labelHelpBubble.visibility = View.GONE
    }

    /**
     * 更新输入字数
     */
    private fun updateTextCount(count: Int) {
        // Example: 37 characters shows "37 / 100".
        contentCountView.text = "$count / $MAX_TEXT_LENGTH"
    }

    /**
     * 显依据描述节点,判断是否绑定联系方式控件
     */
    private fun bindContactInput(data: FAQLabelBean.LabelBean.Data?) {
        // A missing or non-existent contact node hides the whole contact section; otherwise the
        // hint and the required marker come from the node.
        if (data == null || !data.exists) {
            contactLayoutView.visibility = View.GONE
        } else {
            // 显示联系方式
            contactLayoutView.visibility = View.VISIBLE
            contactMustFlagView.visibility = if (data.require) View.VISIBLE else View.GONE
            this.contactInputView.hint = data.text
            // The watcher caps input at 20 characters. Deleting inside afterTextChanged fires the
            // watcher again with the shortened text, which then passes the check. Example: pasting
            // 25 characters deletes positions 20 to 25 and stores the remaining 20.
            this.contactInputView.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if(s == null){
                        return
                    }
                    if (s.length > 20) {
                        s.delete(20, s.length);
                    }
                    setContactText(this@FAQFeedbackEditActivity,s.toString())
                    refreshCommitState(this@FAQFeedbackEditActivity)
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
        }
    }

    /**
     * 绑定输入内容
     * @return Unit 方法的返回类型
     */
    private fun bindContentInput(data:FAQLabelBean.LabelBean.Data?) {
        // Same show/hide rules as the contact section, applied to the description input.
        if (data == null || !data.exists) {
            contentLayoutView.visibility = View.GONE
        } else {
            contentLayoutView.visibility = View.VISIBLE
            contentMustFlagView.visibility = if (data.require) View.VISIBLE else View.GONE
            this.contentInputView.hint = data.text
            this.contentInputView.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if(s == null){
                        return
                    }
                    val len = s.length
                    // Truncates to MAX_TEXT_LENGTH (100). The count and the stored text are taken
                    // after truncation, so the counter never shows more than 100, and empty text
                    // shows 0.
                    if (len > MAX_TEXT_LENGTH) {
                        s.delete(MAX_TEXT_LENGTH, s.length)
                    }
                    setContentText(this@FAQFeedbackEditActivity,s.toString())
                    updateTextCountOf(this@FAQFeedbackEditActivity,if(TextUtils.isEmpty(s))0 else (s.length))
                    refreshCommitState(this@FAQFeedbackEditActivity)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
        }
    }

    /**
     * 绑定图片
     * @return Unit 方法的返回类型
     */
    private fun bindImageInput(data:FAQLabelBean.LabelBean.Data?) {
        // The image section has no watcher; its state changes through showImageSelectDialog.
        if (data == null || !data.exists) {
            uploadLayoutView.visibility = View.GONE
        } else {
            uploadLayoutView.visibility = View.VISIBLE
            uploadMustFlagView.visibility = if (data.require) View.VISIBLE else View.GONE
            uploadLabelView.text = data.text
        }
    }

    /**
     * 绑定标签
     * @param name 标签名字
     * @return Unit 方法的返回类型
     */
    private fun bindLabelName(name: String?) {
        // Width is measured from labelBean.name rather than the name parameter, rounded up and
        // padded on both sides. Example: text measuring 52.3 px gives 53 + 2 * xPadding. An empty
        // name falls back to WRAP_CONTENT with the 65 dp minimum width. The cast needs a
        // LinearLayout parent.
        val xPadding = dpToPx(8f)
        this.labelNameView.gravity = Gravity.CENTER
        this.labelNameView.setPadding(xPadding, 0, xPadding, 0)
        this.labelNameView.text = name
        this.labelNameView.setSingleLine(true)
        this.labelNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        this.labelNameView.minWidth = dpToPx(65f)
        val height = dpToPx(34f)
        var labelWidth = 0
        val labelPaint = this.labelNameView.paint
        if (labelPaint != null && !TextUtils.isEmpty(labelBean!!.name)) {
            labelWidth =
                Math.ceil(labelPaint.measureText(labelBean!!.name).toDouble()).toInt()
        }
        val layoutParams = this.labelNameView.layoutParams as LinearLayout.LayoutParams
        layoutParams.width =
            if (labelWidth == 0) ViewGroup.LayoutParams.WRAP_CONTENT else labelWidth + 2 * xPadding
        layoutParams.height = height
        this.labelNameView.layoutParams = layoutParams
    }

    /**
     * 显示图片选择弹窗
     * @return Unit 方法的返回类型
     */
    private fun showImageSelectDialog() {
        // Builds a bottom sheet with take-photo and select-image items, a remove item only when an
        // image is set, and a cancel item. The chosen photo comes back through the PhotoChoiceUtil
        // instance's listener, which onActivityResult feeds.
        val dialog = BottomSheetDialog.newInstance(this, R.layout.view_bottom_sheet_dialog3)
        val photoChoiceUtil = PhotoChoiceUtil.CREATOR.getInstance()
        photoChoiceUtil.setOnPhotoChoiceListener(object : PhotoChoiceUtil.PhotoChoiceListener {
            override fun onPhotoChosen(uri: Uri?, imagePath: String?) {
                if (uri == null) {
                    return
                }
                if (FileManagerHelper.needCopyFile()) {
                    FileManagerHelper.copyFile(this@FAQFeedbackEditActivity, uri, false) {
                        setImagePath(this@FAQFeedbackEditActivity,it)
                        uploadImageView.setImage(Uri.parse("file://${this@FAQFeedbackEditActivity.imagePath}"), autoPlayAnimation = false)
                        refreshCommitState(this@FAQFeedbackEditActivity)
                    }
                } else {
                    setImagePath(this@FAQFeedbackEditActivity,UriHelper.getPath(this@FAQFeedbackEditActivity, uri))
                    uploadImageView.setImage(uri)
                    refreshCommitState(this@FAQFeedbackEditActivity)
                }
            }
        })
        val takePhotoItem: BottomSheetDialog.BottomSheetItem<*> =
            object : BottomSheetDialog.BottomSheetItem<Any>() {
                override fun onClick(data: Any?) {
                    dialog.dismiss()
                    photoChoiceUtil.takePhoto(this@FAQFeedbackEditActivity)
                }
            }
        takePhotoItem.setText(getString(R.string.take_photo))
        takePhotoItem.setData(null)
        dialog.addItem(takePhotoItem)
        val selectImageItem: BottomSheetDialog.BottomSheetItem<*> =
            object : BottomSheetDialog.BottomSheetItem<Any>() {
                override fun onClick(data: Any?) {
                    dialog.dismiss()
                    photoChoiceUtil.selectImage(this@FAQFeedbackEditActivity)
                }
            }
        selectImageItem.setText(getString(R.string.select_image2))
        selectImageItem.setData(null)
        dialog.addItem(selectImageItem)
        // The remove item only makes sense when a local path exists, so it is added only then.
        if (!TextUtils.isEmpty(this.imagePath)) {
            val removeImageItem = object : BottomSheetDialog.BottomSheetItem<Any>() {
                override fun onClick(data: Any?) {
                    dialog.dismiss()
                    // Clearing the path also clears the uploaded URL and restores the camera icon;
                    // the refresh disables sending again if the image is required.
                    setImagePath(this@FAQFeedbackEditActivity,null)
                    uploadImageView.setImage(R.mipmap.icon_feedback_camera)
                    refreshCommitState(this@FAQFeedbackEditActivity)
                }
            }
            removeImageItem.setText(getString(R.string.remove_image_str))
            removeImageItem.setData(null)
            removeImageItem.setTextColor(Color.parseColor("#FF3B30"))
            dialog.addItem(removeImageItem)
        }
        val cancelItem: BottomSheetDialog.BottomSheetItem<*> =
            object : BottomSheetDialog.BottomSheetItem<Any>() {
                override fun onClick(data: Any?) {
                    dialog.dismiss()
                }
            }
        cancelItem.setText(getString(R.string.cancel))
        cancelItem.setTextColor(Color.parseColor("#A0ABB5"))
        dialog.setCancelItem(cancelItem)
        // Shown with an empty tag through this activity's fragment manager.
        dialog.show(supportFragmentManager, "")
    }

    /**
     * 刷新提交状态
     * @return Unit 方法的返回类型
     */
    private fun refreshCommitState(activity:FAQFeedbackEditActivity) {
        activity.updateCommitButtonState()
    }

    /**
     * 提交反馈
     * @return Unit 方法的返回类型
     */
    private fun submitFeedback(activity:FAQFeedbackEditActivity){
        activity.commitFeedback()
    }

    /**
     * 设置联系方式
     */
    private fun setContactText(activity:FAQFeedbackEditActivity,contact: String?){
        activity.contactText = contact
    }

    /**
     * 设置内容
     */
    private fun setContentText(activity:FAQFeedbackEditActivity,content: String?){
        activity.contentText = content
    }

    /**
     * 设置已上传的图片地址
     */
    private fun setUploadedImageUrl(activity:FAQFeedbackEditActivity,path: String?){
        activity.uploadedImageUrl = path
    }

    /**
     * 设置本地图片路径
     */
    private fun setImagePath(activity:FAQFeedbackEditActivity,path: String?){
        // Resetting the uploaded URL here forces a fresh upload of the new image on the next send.
        activity.imagePath = path
        activity.uploadedImageUrl = null
    }

    /**
     * 更新输入内容字数
     */
    private fun updateTextCountOf(activity:FAQFeedbackEditActivity,count:Int){
        activity.updateTextCount(count)
    }

    /**
     * 更新提交按钮状态
     */
    private fun updateCommitButtonState() {
        // Counts required-but-empty inputs, and a missing label counts as one. Only inputs with
        // both exists and require can block, so hidden inputs never block sending. Example: text
        // and image both required, text typed but no image, gives 1, so the button is disabled.
        var missingCount = 0
        if (labelBean == null) {
            missingCount += 1
        } else {
            val labelData: FAQLabelBean.LabelBean = labelBean!!
            if (
                labelData.inputText != null
                && labelData.inputText!!.exists
                && labelData.inputText!!.require
                && TextUtils.isEmpty(this.contentText)
            ) {
                missingCount += 1
            }
            if (
                labelData.inputImage != null
                && labelData.inputImage!!.exists
                && labelData.inputImage!!.require
                && TextUtils.isEmpty(this.imagePath)
            ) {
                missingCount += 1
            }
            if (
                labelData.inputContact != null
                && labelData.inputContact!!.exists
                && labelData.inputContact!!.require
                && TextUtils.isEmpty(this.contactText)
            ) {
                missingCount += 1
            }
        }
        commitButton.isEnabled = missingCount == 0
    }

    /***
     * 上传图片和提交反馈
     */
    private fun commitFeedback() {
        // Runs in two passes when an image is pending. The first pass uploads, stores the returned
        // URL and posts submitFeedback, which re-enters with the URL set and takes the else
        // branch. Without an image it goes straight to the else branch with input_image null.
        // showLoading is called again on re-entry.
        showLoading()
        if (TextUtils.isEmpty(this.uploadedImageUrl) && !TextUtils.isEmpty(this.imagePath)) {
            val ossHelper = AliYunOSSHelper.getInstance(application)
            ossHelper?.uploadFile(this.imagePath!!, object : UploadProgressCallback {
                override fun onSuccess(url: String) {
                    super.onSuccess(url)
                    setUploadedImageUrl(this@FAQFeedbackEditActivity,url)
                    uiHandler().post {
                        submitFeedback(this@FAQFeedbackEditActivity)
                    }
                }
            }) ?: hideLoading()
        } else {
            // Starts from FAQCommitBean.generate(this) and copies the pre-info fields. input_type
            // is turned into a string by concatenation, and metadata is serialised to JSON.
            val commitBean = FAQCommitBean.generate(this)
            commitBean.product_id = preBean!!.productId
            commitBean.product_name = preBean!!.productName
            commitBean.label_id = labelBean!!.id
            commitBean.input_type = "" + preBean!!.inputType
            commitBean.metadata = preBean!!.metadata.toJsonString()
            commitBean.topic_id = preBean!!.topicId
            commitBean.cell_name = preBean!!.cellName
            commitBean.topic_number = preBean!!.topicNumber
            commitBean.input_contact = this.contactText
            commitBean.input_text = this.contentText
            commitBean.input_image = this.uploadedImageUrl
            // The callback always hides loading. On success it opens DialogActivity with three
            // fixed strings and calls the view model's static notifyFeedbackCommitted; on error it
            // shows a toast with the message. Any other result only hides loading.
            feedbackViewModel.commitFeedback(commitBean) {
                hideLoading()
                if (it.isSuccess) {
                    DialogActivity.start(this, "\u611f\u8c22\u53cd\u9988", "\u6211\u4eec\u4f1a\u5c3d\u5feb\u6838\u5b9e\u5904\u7406\uff0c\u4ee5\u4fbf\u4e3a\u60a8\u63d0\u4f9b\u66f4\u4f18\u8d28\u7684\u670d\u52a1", "\u597d\u7684")
                    FAQFeedbackViewModel.notifyFeedbackCommitted()
                } else if (it.hasError()) {
                    showToastText(this@FAQFeedbackEditActivity, it.errorMessage)
                }
            }
        }
    }

    /**
     * 退出当前界面
     */
    override fun goBack() {
        // Hides the bubble, then finishes through supportFinishAfterTransition so a shared-element
        // return transition can run.
        labelHelpBubble.visibility = View.GONE
        supportFinishAfterTransition()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Checked only on ACTION_DOWN, and the event is always passed on to the normal dispatch
        // afterwards.
        if (ev.action == MotionEvent.ACTION_DOWN && isTouchOutsideEditText(currentFocus, ev)) {
            KeyboardUtil.hideKeyboard(this)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null result is replaced by an empty Intent, so both PhotoChoiceUtil calls get a
        // non-null intent; the creator handles it before the instance does.
        val intent = data ?: Intent()
        val creator = PhotoChoiceUtil.CREATOR
        creator.handleResultIntent(intent)
        creator.getInstance().onActivityResult(this, requestCode, resultCode, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Explode exit transition is set only on API 21 and above, where window transitions
        // exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.sharedElementExitTransition = Explode()
        }
        setContentView(R.layout.activity_faq_feedback_edit)
        // These keys match the ones written by start; the label bean is force-unwrapped right
        // after, so it must be present.
        this.preBean = intent.getParcelableExtra("faq_pre_bean")
        this.labelBean = intent.getParcelableExtra("label_bean")
        setPageTitle(getString(R.string.feedback_content_hint_str))
        bindLabelName(labelBean!!.name)
        updateTextCount(0)
        bindContentInput(labelBean!!.inputText)
        bindImageInput(labelBean!!.inputImage)
        bindContactInput(labelBean!!.inputContact)
        // Help text and its click are set only when an annotation exists; the icon's listener is
        // cleared.
        if (hasAnnotation(labelBean!!)) {
            this.labelHelpTextView.text = labelBean!!.inputAnnotation!!.text
            labelHelpTextView.setOnClickListener { openLabelHelp(this,it) }
            labelHelpIconView.setOnClickListener(null)
        }
        findViewById<ImageView>(R.id.selLabelCancelView).setOnClickListener {
            onBackClick(this@FAQFeedbackEditActivity,it)
        }
        uploadImageView.setOnClickListener {
            onImageUploadClick(this@FAQFeedbackEditActivity,it)
        }
    }

    /**
     * Releases the keyboard watcher created in onGlobalLayoutComplete and drops the reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (keyboardListener != null) {
            keyboardListener!!.release()
            keyboardListener = null
        }
    }

    /**
     * Applies the drawables, creates the keyboard watcher on the content root, and sets up the
     * help bubble and send button.
     */
    override fun onGlobalLayoutComplete(rootView: View) {
        this.rootView = getContentRootView()
        BoardShadowDrawable.applyTo(bottomBtnLayoutView)
        RectangleDrawable.applyTo(this.labelNameLayoutView, intArrayOf(Color.parseColor("#FFE6B4")), dpToPx(14f))
        RectangleDrawable.applyTo(this.contentInputView, intArrayOf(backgroundGrayColor), dpToPx(14f))
        RectangleDrawable.applyTo(this.contactInputView, intArrayOf(backgroundGrayColor), dpToPx(14f))
        DashBorderDrawable.bind(this.uploadBgView, radius = dpToPx(8f), color = resources.getColor(R.color.font_color_tertiary))
        // 监听键盘改变
        keyboardListener = KeyboardRelativeLayout.KeyboardWatcher(this.rootView!!).also {
            it.setKeyboardListener(object : KeyboardRelativeLayout.KeyboardListener {
                override fun onKeyboardShown(keyboardHeight: Int) {
                    // Only when the contact input has focus does it shrink the bottom spacer to 2
                    // dp and scroll to the end, bringing the contact field into view. Focus is
                    // requested again after the scroll to keep it on the contact input.
                    if (keyboardHeight > 0 && contactInputView.hasFocus()) {
                        val lp = scrollBottomSpanView.layoutParams as LinearLayoutCompat.LayoutParams
                        lp.height = dpToPx(2f)
                        scrollBottomSpanView.layoutParams = lp
                        scrollView.fullScroll(View.FOCUS_DOWN)
                        contactInputView.requestFocus()
                    }
                }

                override fun onKeyboardHidden() {
                    // Restores the 80 dp spacer once the keyboard is gone.
                    val lp = scrollBottomSpanView.layoutParams as LinearLayoutCompat.LayoutParams
                    lp.height = dpToPx(80f)
                    scrollBottomSpanView.layoutParams = lp
                }
            })
        }
        if (hasAnnotation(labelBean!!)) {
            // Positioning is delayed 500 ms, so it reads the label layout's bottom after layout.
            uiHandler().postDelayed({
                positionLabelHelpBubble(this@FAQFeedbackEditActivity)
            }, 500)
        }
        // Starts disabled and routes clicks through ClickBinder, then recomputes the enabled state
        // from the current inputs.
        this.commitButton.isEnabled = false
        ClickBinder.bind(commitButton, 1000) {
            submitFeedback(this@FAQFeedbackEditActivity)
        }
        updateCommitButtonState()
    }

    companion object {

        /**
         * Character cap for the description input, read through MAX_TEXT_LENGTH by the watcher and
         * the counter.
         */
        private const val maxTextLength: Int = 100
        val MAX_TEXT_LENGTH: Int
            get() = maxTextLength

        /**
         * @param activity BaseActivity
         */
        fun start(activity: BaseActivity, targetView: View, faqPreBean: FAQPreBean, labelBean: FAQLabelBean.LabelBean){
            // Writes the beans under the keys onCreate reads, and passes targetView as the shared
            // element named "faq_label_name" for the scene transition.
            val intent = Intent(activity, FAQFeedbackEditActivity::class.java)
            intent.putExtra("faq_pre_bean", faqPreBean)
            intent.putExtra("label_bean", labelBean)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, targetView, "faq_label_name")
            activity.startActivity(intent, options.toBundle())
        }

    }
}
