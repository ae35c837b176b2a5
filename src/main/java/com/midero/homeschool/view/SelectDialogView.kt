/*
 * Shows a grid of string options in a dialog anchored to the bottom of the screen, and reports one
 * choice or several to a listener. create() builds the fragment and inflates its root view before
 * it is shown, so callers must use create() and then the setters (setOptions, setMultiSelect,
 * hideCloseButton) before showing it. onCreateDialog wraps that same root view in the inner
 * SelectDialog, which applies the gravity, height and cancel flags. onStart wires the close and
 * confirm buttons and builds the adapter, whose taps flow into onOptionChecked; in single-select
 * mode a tap reports at once and dismisses shortly after.
 */
package com.midero.homeschool.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.postDelayedOnAppHandler
import com.midero.homeschool.user.adapter.OptionListAdapter
import com.midero.homeschool.util.NoFalshItemAnimator
import com.midero.toolkit.view.BaseRecyclerView.SelectOption
import com.midero.toolkit.util.dpToPx

class SelectDialogView : DialogFragment() {
    lateinit var rootView: View
    private var activity: BaseActivity? = null
    private var multiSelect = false
    private var adapter: OptionListAdapter? = null
    private var listener: SelectDialogListener? = null
    private var selectedOption: SelectOption<String, Boolean>? = null
    private var cancelable = true
    private var canceledOnTouchOutside = true
    private var gravity = Gravity.BOTTOM
    /**
     * The fragment keeps its own list: setOptions clears it and copies the caller's items in, so
     * the caller's list object is not kept, though the option objects are shared.
     */
    private var optionList = ArrayList<SelectOption<String, Boolean>>()
    /**
     * -1 means no row is checked yet in single-select mode.
     */
    private var selectedPosition = -1
    private var selectedOptions = ArrayList<SelectOption<String, Boolean>>()
    private var optionName = ""

    private fun setupOptionList() {
        // On a later onStart the adapter already exists and is only refreshed, so the RecyclerView
        // is configured just once.
        adapter?.let { it.notifyDataSetChanged() } ?: kotlin.run {
            adapter = OptionListAdapter(activity!!).apply {
                setOptionList(optionList)
                isMutiSelect = multiSelect
                setOptSelectListener(object : OptionListAdapter.OptionSelectListener {
                    override fun onSelected(isChecked: Boolean, position: Int) {
                        onOptionChecked(isChecked, position)
                    }
                })
            }
            view!!.findViewById<RecyclerView>(R.id.lvOptions).apply {
                setHasFixedSize(true)
                isNestedScrollingEnabled = false
                // Options are laid out in three columns.
                layoutManager = GridLayoutManager(this@SelectDialogView.activity, 3)
                itemAnimator = NoFalshItemAnimator()
                adapter = this@SelectDialogView.adapter
            }
        }


    }

    // 查找初始选中选项
    private fun updateSelectedPosition() {
        for (i in optionList.indices) {
            // Takes the first option whose selected flag is true, e.g. flags false, true, true
            // give position 1; a null flag throws here.
            if (optionList[i].selected!!) {
                selectedPosition = i
                break
            }
        }
    }

    // 选项选中回调。
    private fun onOptionChecked(isChecked: Boolean, position: Int) {

        val option = optionList[position]
        // In multi-select mode nothing is reported until the confirm button is pressed; the tapped
        // option is added to or removed from selectedOptions and its checked flag mirrors the tap.
        if (multiSelect) {
            if (isChecked) {
                selectedOptions.add(option)
            } else {
                selectedOptions.remove(option)
            }
            option.checked = isChecked
            optionList[position] = option
        } else {
            selectedOption = option
            //选中当前选项
            optionList[position].checked = true
            // Example: row 2 was checked and row 5 is tapped, so row 2 is unchecked, its visible
            // checkbox is cleared, and selectedPosition becomes 5.
            if (selectedPosition > -1 && selectedPosition != position) {
                //之前已经有选中选项
                //取消之前选项
                optionList[selectedPosition].checked = false
                // No holder when that row is scrolled out of view; it is bound unchecked when it
                // comes back.
                val holder = view!!.findViewById<RecyclerView>(R.id.lvOptions).findViewHolderForAdapterPosition(selectedPosition) as OptionListAdapter.TagViewHolder?
                holder?.checkBox?.isChecked = false
            }
            selectedPosition = position
            listener?.onSelect(selectedOption)
            // The listener already has the choice, and the dialog closes 100 ms later.
            activity?.postDelayedOnAppHandler({ dismiss() }, 100)
        }
        //更新确认按钮
        view!!.findViewById<TextView>(R.id.btnOk) .isEnabled = (selectedOptions.isNotEmpty() || selectedOption != null
                && !TextUtils.isEmpty(selectedOption!!.text))

    }

    /**
     * Call before showing, so the initially selected row is known when the adapter is built.
     */
    fun setOptions(options: ArrayList<SelectOption<String, Boolean>>) {
        optionList.clear()
        optionList.addAll(options)
        updateSelectedPosition()
    }

    fun setSelectListener(selectListener: SelectDialogListener) {
        listener = selectListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system (rotation, process restore) without create(): the options and
        // listener are gone, so it gets an empty view and closes.
        if (!::rootView.isInitialized) {
            // The activity is needed to inflate a placeholder root view, since onCreateDialog and
            // onCreateView both require rootView.
            activity = requireActivity() as BaseActivity
            rootView = LayoutInflater.from(requireContext()).inflate(R.layout.select_dialog_layout, null)
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog's content is the same rootView that onCreateView returns, so view lookups in
        // onStart land in it.
        return SelectDialog(requireActivity(), rootView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return rootView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss(dialog)
    }

    override fun onStart() {
        super.onStart()
        view!!.findViewById<ImageView>(R.id.ivClose).setOnClickListener { dismiss() }
        // The dialog is dismissed before the listener is told, so the listener's onDismiss runs
        // before onSelect or onMultiSelect.
        view!!.findViewById<TextView>(R.id.btnOk).setOnClickListener {
            dismiss()
            if (multiSelect) {
                listener?.onMultiSelect(selectedOptions)
            } else {
                listener?.onSelect(selectedOption)
            }
        }
        view?.findViewById<TextView>(R.id.tvOptionName)?.let { it.text = optionName }
        setupOptionList()
    }

    /**
     * Acts on rootView directly, so it works only after create() has inflated it.
     */
    fun hideCloseButton() {
        rootView.findViewById<View>(R.id.ivClose).visibility = View.INVISIBLE
    }

    /**
     * Only stores the flag; SelectDialog.onCreate applies it to the dialog itself.
     */
    override fun setCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
    }

    fun setTouchOutsideCancelable(cancelable: Boolean) {
        canceledOnTouchOutside = cancelable
    }

    fun setMultiSelect(multiSelect: Boolean) {
        this.multiSelect = multiSelect
    }

    fun setOptionName(name: String) {
        optionName = name
    }

    inner class SelectDialog(context: Context, private val contentView: View) : Dialog(context, R.style.Theme_dialog) {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(contentView)
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(this@SelectDialogView.activity!!, 450f))
            window!!.setGravity(gravity)
            setCancelable(cancelable)
            setCanceledOnTouchOutside(canceledOnTouchOutside)
        }
    }

    /**
     * Only onSelect and onMultiSelect must be implemented; onDismiss is optional.
     */
    abstract class SelectDialogListener {
        open fun onDismiss(dialog: DialogInterface) {

        }

        abstract fun onSelect(option: SelectOption<String, Boolean>?)
        abstract fun onMultiSelect(options: ArrayList<SelectOption<String, Boolean>>?)
    }
    companion object {
        /**
         * The given activity is kept for the adapter and for the dp conversion in SelectDialog.
         */
        fun create(activity: BaseActivity) : SelectDialogView {
            val dialog = SelectDialogView()
            dialog.activity = activity

            ( activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .apply {
                dialog.rootView = inflate(R.layout.select_dialog_layout, null)
            }
            return dialog
        }
    }
}
