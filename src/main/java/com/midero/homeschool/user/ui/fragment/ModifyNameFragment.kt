/*
 * Lets the user change their display name. initViews fills the field from the user info held by
 * UserBiz, places the cursor, opens the keyboard and wires the OK button. submitName trims the
 * input and rejects an empty result with a toast. modifyUserName sends the name through UserBiz
 * and shows the host activity's loading state until the result callback runs, then reports the
 * outcome. The keyboard is hidden again when the view is destroyed.
 */
package com.midero.homeschool.user.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.BaseFragment
import com.midero.homeschool.R
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.bean.UserInfo
import com.midero.homeschool.util.showToastRes
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.KeyboardUtil
import kotlinx.android.synthetic.main.fragment_modify_name.*

class ModifyNameFragment : BaseFragment() {
    private var userInfo: UserInfo? = null
    private var nameModifyEvent: NameModifyEvent? = null

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_modify_name, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs here rather than earlier because the synthetic properties etName, head and tvOk are
        // looked up from the fragment's inflated view.
        initViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        KeyboardUtil.hideKeyboard(activity)
    }

    private fun initViews() {
        userInfo = UserBiz.getInstance().getUserInfo()
        etName.setText(userInfo?.name)
        val maxLength = resources.getInteger(R.integer.name_max_length)
        // The cursor goes to the end of the current name, capped at the maximum length. For
        // example, with a maximum of 10, "Anna" puts it at 4, and a null name or null user info
        // puts it at 0.
        val selectedPosition = if ((userInfo?.name?.length ?: 0) < maxLength) userInfo?.name?.length
            ?: 0 else maxLength
        etName.setSelection(selectedPosition)
        KeyboardUtil.showKeyboard(etName)
        head.setTitle(getString(R.string.modify_name))
        tvOk.setOnClickListener {
            submitName()
        }
    }

    private fun submitName() {
        // Trimming first means a name of only spaces is treated as empty and is never sent.
        val name = etName.text.toString().trim()
        if (TextUtils.isEmpty(name)) {
            activity?.let {
                showToastText(it, getString(R.string.name_not_null))
            }
            return
        }
        modifyUserName(name)
    }

    private fun modifyUserName(name: String) {
        (activity as BaseActivity).showLoading()
        UserBiz.getInstance().updateUserName(activity as BaseActivity, name) { result ->
            // The loading closes on failure too; the name is kept for another try.
            (activity as BaseActivity).hideLoading()
            // A null result counts as a failure, the same as a result that is not successful.
            if (result?.isSuccess == true) {
                showToastRes(activity as BaseActivity, R.string.modify_succeed)
                // On success the screen closes and returns to the previous one.
                onBackPressed()
            } else showToastRes(activity as BaseActivity, R.string.modify_failed)
        }
    }

    fun setNameModifyEvent(nameModifyEvent: NameModifyEvent) {
        this.nameModifyEvent = nameModifyEvent
    }

    interface NameModifyEvent {

    }
}
