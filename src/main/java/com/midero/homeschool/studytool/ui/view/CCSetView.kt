/*
 * Lets the user choose a grade, then a volume, from the keys of the session's filter options, over
 * a given screen snapshot. The choices are kept in the fragment's grade and volume. Every tap
 * re-runs refresh, which drops choices no longer offered, rebuilds both option groups and enables
 * OK only when both are set. OK saves through ChineseCharacterViewModel.saveFilterSet, dismisses
 * the picker and then calls the set-done listener.
 */
package com.midero.homeschool.studytool.ui.view

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.flexbox.FlexboxLayout
import com.midero.homeschool.R
import com.midero.homeschool.user.GradeEnum
import com.midero.homeschool.studytool.viewmodel.ChineseCharacterViewModel

/**
 * Full-screen picker of grade and volume over a blurred snapshot of the screen. The choices are
 * the keys of the session's filter options (grades shown by their GradeEnum label); OK keeps
 * the pick and calls the set-done listener.
 */
class CCSetView : DialogFragment() {
    /**
     * Set only by create and shown as the backdrop.
     */
    private var background: Bitmap? = null
    private var onSetDone: (() -> Unit)? = null
    private var grade: String? = null
    private var volume: String? = null

    fun setOnSetDoneListener(listener: () -> Unit) {
        onSetDone = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar)
        // Back presses and outside taps do not close it; within this class, only OK dismisses it.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_cc_set, container, false)
        view.findViewById<ImageView>(R.id.ccSetBgView).setImageBitmap(background)
        val current = ChineseCharacterViewModel.session().filterSetData()
        // A previous pick seeds the choice, and an empty string counts as no pick.
        grade = current.grade.takeIf { it.isNotEmpty() }
        volume = current.volume.takeIf { it.isNotEmpty() }
        val okView = view.findViewById<TextView>(R.id.ccSetOkView)
        okView.setOnClickListener {
            // Does nothing until both are picked, which matches the disabled state that refresh
            // sets.
            val g = grade ?: return@setOnClickListener
            val v = volume ?: return@setOnClickListener
            ChineseCharacterViewModel.saveFilterSet(it.context, g, v)
            dismiss()
            onSetDone?.invoke()
        }
        refresh(view)
        return view
    }

    /**
     * Returns the keys of the options object reached by following path. An empty path gives the
     * grades, and [grade] gives that grade's volumes. A missing key, a non-object value or absent
     * filter data gives an empty list.
     */
    private fun optionKeys(path: List<String>): List<String> {
        return try {
            var obj = ChineseCharacterViewModel.session().filterData()?.options?.asJsonObject ?: return emptyList()
            for (key in path) obj = obj.getAsJsonObject(key) ?: return emptyList()
            obj.keySet().toList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun refresh(root: View) {
        val grades = optionKeys(emptyList())
        // For example, with options {g1: {v1: ...}}, a saved grade g2 is dropped here, so volumes
        // is empty and OK stays disabled.
        if (grade !in grades) grade = null
        val volumes = grade?.let { optionKeys(listOf(it)) } ?: emptyList()
        if (volume !in volumes) volume = null
        // Picking a grade clears the volume, because each grade has its own volumes.
        fillGroup(root, root.findViewById(R.id.ccGradeGroup), grades, grade, { GradeEnum.fromGrade(it)?.gradeInfo ?: it }) { grade = it; volume = null }
        fillGroup(root, root.findViewById(R.id.ccVolumeGroup), volumes, volume, { it }) { volume = it }
        root.findViewById<View>(R.id.ccSetOkView).isEnabled = grade != null && volume != null
    }

    private fun fillGroup(root: View, group: FlexboxLayout, keys: List<String>, selected: String?, label: (String) -> String, onPick: (String) -> Unit) {
        group.removeAllViews()
        val inflater = LayoutInflater.from(group.context)
        for (key in keys) {
            val option = inflater.inflate(R.layout.view_item_cc_option, group, false) as TextView
            option.text = label(key)
            option.isSelected = key == selected
            option.setOnClickListener {
                // The choice is updated first, then both groups are rebuilt from it; the whole
                // root is passed so that OK's enabled state is refreshed too.
                onPick(key)
                refresh(root)
            }
            group.addView(option)
        }
    }

    companion object {
        fun create(activity: FragmentActivity, background: Bitmap): CCSetView {
            return CCSetView().apply { this.background = background }
        }
    }
}
