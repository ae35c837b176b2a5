/*
 * Shows a full-screen privacy consent dialog that cannot be cancelled. The agreement text gets two
 * clickable coloured ranges that open web pages. A checkbox row switches the confirm button's
 * style and label. When the box is checked, the confirm button stores consent in preferences,
 * tells the activity-scoped PrivacyViewModel and dismisses the dialog. When it is unchecked, the
 * button finishes the host activity instead, so declining leaves the screen. show is the entry
 * point.
 */
package com.midero.homeschool.main.ui.fragment

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import app.viewbinding.PrivacyDialogBinding
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.viewmodel.PrivacyViewModel
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.user.ui.fragment.BaseLoginFragment
import com.midero.toolkit.util.singleClick
import prefs.PreferenceStore

class PrivacyFragment : DialogFragment() {
    /**
     * These are lazy because resources need an attached context, and they are first read in the
     * click handlers.
     */
    private val agreeAgreementStr2 by lazy { resources.getString(R.string.agree_agreement_2) }
    private val agreeAgreementStr3 by lazy { resources.getString(R.string.agree_agreement_3) }
    private val grayTxtColor by lazy { resources.getColor(R.color.font_color_tertiary) }
    /**
     * The view model is scoped to the activity, so the host activity receives the same instance
     * that onPrivacyAgreed is called on.
     */
    private val viewModel by activityViewModels<PrivacyViewModel>()

    lateinit var binding: PrivacyDialogBinding

    /**
     * Both cancel paths are turned off, so the back key and touches outside the dialog do nothing.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(0x00ffffff))
            setLayout(MATCH_PARENT, MATCH_PARENT)
        }
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // DialogFragment copies its own cancelable flag onto the dialog after the dialog is
        // created, so the flag is also set here to keep the dialog non-cancelable.
        setCancelable(false);
        binding = PrivacyDialogBinding.inflate(inflater, container, false)

        // Without LinkMovementMethod, ClickableSpans get no clicks. The transparent highlight
        // stops a tint from flashing over the tapped range.
        binding.contentView.highlightColor = Color.TRANSPARENT
        binding.contentView.movementMethod = LinkMovementMethod.getInstance()
        val authorize = SpannableString(
            resources.getString(R.string.authorize_des_str)
        )

        val agreenmentColor = resources.getColor(R.color.font_color_yellow)
        // The span covers characters 62 up to but not including 68 of the resource string. If the
        // string changes, these offsets must move with it, or the link lands on the wrong words,
        // or setSpan throws when the offsets pass the end of the text.
        authorize.setSpan(
            object : BaseLoginFragment.ColoredClickableSpan(agreenmentColor) {
                override fun onClick(widget: View) {
                    WebViewActivity.startWithUrl(
                        requireActivity() as BaseActivity,
                        AppConfig.agreementUrl()
                    )
                }
            },
            62,
            68,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val privacyColor = resources.getColor(R.color.font_color_yellow)
        // This second link covers offsets 69 to 75, which is one character after the first range,
        // and it follows the same rule of matching the resource text.
        authorize.setSpan(
            object : BaseLoginFragment.ColoredClickableSpan(privacyColor) {
                override fun onClick(widget: View) {
                    WebViewActivity.startWithUrl(
                        requireActivity() as BaseActivity,
                        "https://www.privacy-site.example/privacy.html"
                    )
                }
            },
            69,
            75,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        binding.contentView.text = authorize

        // The whole row flips the checkbox itself, and then the button's background, text colour
        // and label change to match the new state.
        binding.cbAgreeAgreementBtn.singleClick(200) {
            binding.cbAgreeAgreement.isChecked = !binding.cbAgreeAgreement.isChecked
            if (binding.cbAgreeAgreement.isChecked) {
                binding.btnOk.setBackgroundResource(R.drawable.selector_btn_primary)
                binding.btnOk.setTextColor(Color.WHITE)
                binding.btnOk.text = agreeAgreementStr3
            } else {
                binding.btnOk.setBackgroundResource(R.drawable.oval_shape_gray_f6f6f5)
                binding.btnOk.setTextColor(grayTxtColor)
                binding.btnOk.text = agreeAgreementStr2
            }
        }
        binding.btnOk.singleClick {
            // The checkbox decides the outcome, not the button's look.
            if (binding.cbAgreeAgreement.isChecked) {
                // Consent is written as a boolean under user_give_authorize in the
                // GLOBAL_USER_SETTING store before the view model is told.
                PreferenceStore.put(
                    requireActivity(),
                    "user_give_authorize",
                    true,
                    "GLOBAL_USER_SETTING"
                )

                viewModel.onPrivacyAgreed(requireActivity() as BaseActivity)

                dismiss()
            } else {
                requireActivity().finish()
            }

        }
        return binding.root
    }

    companion object {
        fun show(activity: BaseActivity) {
            val fragment = PrivacyFragment()
            // The dialog is shown with an empty tag, so every call adds a new instance.
            fragment.show(activity.supportFragmentManager, "")
        }
    }
}
