/*
 * Shows a bottom sheet for sharing a print link. Callers pass the url, title and optional print
 * info through setPrintContent before the view is built, and onViewCreated writes them into the
 * layout once and builds one ShareContent that the QQ and WeChat handlers both use. onCreateView
 * makes the window transparent and untitled, and onStart dims the backdrop and pins a full-width
 * window 450 dp tall to the bottom edge. Each action ends by dismissing the dialog, and the copy
 * action puts the bare url on the clipboard.
 */
package com.midero.homeschool.main.ui.fragment

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import cn.sharesdk.tencent.qq.QQ
import com.midero.homeschool.R
import com.midero.homeschool.thirdparty.WxHelper
import com.midero.homeschool.thirdparty.sharesdk.ShareBusiness
import com.midero.homeschool.thirdparty.sharesdk.ShareContent
import com.midero.homeschool.thirdparty.sharesdk.ShareHelper
import com.midero.toolkit.util.dpToPx
import clipboard.CopyHelper
import android.app.Dialog
import android.view.Window

class PrintDialogFragment : DialogFragment() {
    /**
     * setPrintContent turns null into an empty string, so these fields are never null and the
     * isEmpty checks treat a missing value and an empty one the same way.
     */
    private var url: String = ""
    private var title: String = ""
    private var printInfo: String = ""

    /**
     * This must run before onViewCreated, which reads the fields only once. When printInfo is left
     * at its default of null, the info line is hidden.
     */
    fun setPrintContent(url: String?, title: String?, printInfo: String? = null) {
        this.url = url ?: ""
        this.title = title ?: ""
        this.printInfo = printInfo ?: ""
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // PrintDialog only adds the Theme_dialog style. The activity!! call throws if the fragment
        // is not attached.
        return PrintDialog(activity!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.print_dialog_layout, container, false)
        // ColorDrawable(0) is fully transparent, so only the layout's own background is drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog?.let {
            // Window features must be requested before the dialog's content is set, and
            // DialogFragment sets that content only after onCreateView returns.
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
            it.setCanceledOnTouchOutside(true)
        }
        return v
    }

    override fun onStart() {
        super.onStart()
        //设置背景遮罩
        val window: Dialog = dialog!!
        val lp: WindowManager.LayoutParams = window.window!!.attributes
        // The content behind the dialog is darkened by 30 percent.
        lp.dimAmount = 0.3f
        window.window!!.attributes = lp
        window.window!!.setGravity(Gravity.BOTTOM)
        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        // Full width with a fixed height converted from dp, so on a screen with density 2 the
        // height is 900 px.
        window.window!!.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(activity!!, 450f)
        )
        window.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The url line is always filled in, with a label before it, even when the url is empty.
        requireView().findViewById<TextView>(R.id.tvUrl).text = "打印链接： $url"

        // With no title, the text from the layout stays as it is.
        if (!TextUtils.isEmpty(title)) {
            requireView().findViewById<TextView>(R.id.tvTitle).text = title
        }

        // GONE also removes the line's space, so an empty info line leaves no gap.
        if (!TextUtils.isEmpty(printInfo)) {
            requireView().findViewById<TextView>(R.id.tvPrintInfo).run {
                text = printInfo
                visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<TextView>(R.id.tvPrintInfo).run {
                visibility = View.GONE
            }
        }


        // The QQ handler sets platform on this shared object, and the WeChat handler reads title,
        // url, description and imageUrl from it.
        val shareContent = ShareContent().apply {
            url = this@PrintDialogFragment.url
            title = this@PrintDialogFragment.title
        }

        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            onCloseClick(it)
        }
        requireView().findViewById<LinearLayout>(R.id.shareToQQ).setOnClickListener {
            onShareQQClick(shareContent, it)
        }
        requireView().findViewById<LinearLayout>(R.id.shareToWechat).setOnClickListener {
            onShareWechatClick(shareContent, it)
        }
        requireView().findViewById<LinearLayout>(R.id.copyUrl).setOnClickListener {
            onCopyUrlClick(it)
        }
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onShareQQClick(shareContent: ShareContent, view: View) {
        shareContent.platform = QQ.NAME
        // The dialog is dismissed after the share call returns.
        ShareHelper.share(requireContext(), shareContent)
        dismiss()
    }

    private fun onShareWechatClick(shareContent: ShareContent, view: View) {
        // Loads the share image first, then shares the page to WeChat with it as thumbnail; the
        // context is taken now, as the dialog is gone by the time the image arrives.
        val context = requireContext()
        ShareBusiness.loadShareImage(context, shareContent.imageUrl) { bitmap ->
            WxHelper(context).shareWebpage(
                shareContent.title ?: "",
                bitmap,
                shareContent.description ?: "",
                shareContent.url ?: ""
            )
        }
        dismiss()
    }

    private fun onCopyUrlClick(view: View) {
        // Only the bare url is copied, without the label that tvUrl shows.
        CopyHelper.copy(activity!!, url)
        dismiss()
    }

    inner class PrintDialog(context: Context) : Dialog(context, R.style.Theme_dialog)
}
