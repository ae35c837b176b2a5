/*
 * Base screen for deal detail pages, which subclasses fill with titled rows by calling
 * addDetailText or addDetailItem after onCreate has set the layout. Each row is inflated into
 * dealDetailInfoBoard and appended, so rows appear in call order. onCreate also turns the contact
 * hint view into text whose last four characters are a tappable span handled by
 * ContactServiceClickListener. formatTime turns a millisecond timestamp into text for row
 * contents, and setBalanceHint fills the balance hint line.
 */
package com.midero.homeschool.user.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.view.AdmireTextView
import com.midero.toolkit.util.dpToPx
import kotlinx.android.synthetic.main.activity_deal_detail.*
import java.text.SimpleDateFormat

abstract class DealDetailAct : BaseActivity() {

    /**
     * 格式化时间
     */
    fun formatTime(time: Long): String {
        // A zero timestamp is treated as unset and yields an empty string instead of an epoch
        // date.
        return if (0L == time) {
            ""
        } else {
            // A new formatter is built per call with the device's default locale and time zone,
            // and the Long is read as milliseconds since the epoch.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time)
        }
    }

    /**
     * 添加详细条目
     *
     *
     * @param title    条目文案标题
     * @param content  条目内容
     * @param listener 条目点击响应事件
     */
    @SuppressLint("SetTextI18n")
    fun addDetailItem(title: String, content: SpannableString, listener: View.OnClickListener?) {
        val context = this
        // The row is inflated against the board but not attached, so its layout params can be
        // replaced below and the row is added once at the end.
        val board = LayoutInflater.from(context)
            .inflate(R.layout.view_deal_detail_item_view, dealDetailInfoBoard, false)
        val labelTitleView = board.findViewById<TextView>(R.id.label_title_view)
        val contentView = board.findViewById<TextView>(R.id.content_view)
        val arrowView = board.findViewById<View>(R.id.arrow_view)
        labelTitleView.text = title
        contentView.text = content
        // Content can be selected and copied.
        contentView.setTextIsSelectable(true)
        val lp = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        lp.topMargin = context.dpToPx(16f)
        lp.leftMargin = context.dpToPx(24f)
        // With a listener, the arrow is shown and both the content text and the whole row respond
        // to taps, and the right margin is 8dp instead of 16dp.
        if (null != listener) {
            arrowView.visibility = View.VISIBLE
            contentView.setOnClickListener(listener)
            board.setOnClickListener(listener)
            lp.rightMargin = context.dpToPx(8f)
        } else {
            lp.rightMargin = context.dpToPx(16f)
        }
        board.layoutParams = lp
        dealDetailInfoBoard.addView(board)
    }

    /**
     * Wraps plain text in an unstyled SpannableString; with the default null listener the row has
     * no arrow and is not clickable.
     */
    fun addDetailText(title: String, content: String, listener: View.OnClickListener? = null) {
        val str = SpannableString(content)
        addDetailItem(title, str, listener)
    }


    /**
     * 设置余额提示文案
     *
     * @param str
     */
    protected fun setBalanceHint(str: String) {
        balanceHintView.text = str
    }

    /**
     * 设置联系客服信息
     *
     * @param textView The text view widget.
     */
    fun setContactHint(textView: TextView) {
        val textHint = StringBuilder()
        textHint.append("如有疑问，点击 ").append("联系客服")
        val spannableString = SpannableString(textHint)
        val colorClickableSpan = AdmireTextView.ColorClickableSpan(
            textView.resources.getColor(R.color.font_color_secondary),
            ContactServiceClickListener()
        )
        // The span runs from textHint.length - 4 to textHint.length, which is exactly the appended
        // 联系客服, so changing either string means changing this offset.
        spannableString.setSpan(
            colorClickableSpan,
            textHint.length - 4,
            textHint.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textView.text = spannableString
        // The ClickableSpan only receives taps when LinkMovementMethod is set; without it the text
        // is coloured but inert.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setContactHint, because contactCustomerHintView and the
        // board used by addDetailItem come from this layout's synthetic views.
        setContentView(R.layout.activity_deal_detail)
        setContactHint(contactCustomerHintView)
    }
}
