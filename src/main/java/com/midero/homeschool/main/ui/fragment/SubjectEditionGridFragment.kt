/*
 * Lists a subject's textbooks in a three-column grid. A tap stores the book as the shared view
 * model's selection and hands a fresh fragment transaction to showEditionFragment. In this class
 * loadData, showEditionFragment and the pick result are empty, so subclasses supply the loading
 * and the transaction's content. The adapter is created with the fragment and is fed through
 * setData and clearData.
 */
package com.midero.homeschool.main.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.BaseFragment
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.SubjectTheme
import com.midero.homeschool.main.viewmodel.EditionSettingViewModel

/** A subject's textbooks in a grid; picking one shows its edition screen (showEditionFragment). */
open class SubjectEditionGridFragment : BaseFragment() {
    val viewModel: EditionSettingViewModel by activityViewModels()
    /**
     * The pick callback writes selected before it builds the transaction, so the edition screen
     * reads the new book. The transaction is only begun here; committing it is up to
     * showEditionFragment.
     */
    val adapter = TextbookAdapter { book ->
        viewModel.selected = book
        showEditionFragment(obtainFragmentManager().beginTransaction())
    }

    open fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_subject_edition_grid2, container, false)

    open fun showEditionFragment(transaction: FragmentTransaction) {}

    open fun obtainFragmentManager(): FragmentManager = parentFragmentManager

    open fun getSubjectTheme(): SubjectTheme = SubjectTheme.LANGUAGE

    open fun loadData() {}

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = createView(inflater, container)
        view.setBackgroundColor(getSubjectTheme().backgroundColor)
        view.findViewById<RecyclerView>(R.id.textbookGrid).apply {
            layoutManager = GridLayoutManager(context, 3)
            adapter = this@SubjectEditionGridFragment.adapter
        }
        return view
    }

    override fun onLoad() = loadData()

    class TextbookAdapter(private val onPick: (EditionSettingViewModel.Textbook) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val books = ArrayList<EditionSettingViewModel.Textbook>()

        fun clearData() {
            books.clear()
            notifyDataSetChanged()
        }

        fun setData(list: List<*>) {
            // Appends rather than replaces, so call clearData first to avoid duplicates. Entries
            // that are not Textbook are dropped: a list of 5 entries that includes one String
            // yields 4 books.
            books.addAll(list.filterIsInstance<EditionSettingViewModel.Textbook>())
            notifyDataSetChanged()
        }

        override fun getItemCount() = books.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = object :
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_item_textbook, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val book = books[position]
            (holder.itemView as TextView).text = "${book.name}\n${book.edition}"
            // The listener is set again on each bind, so a recycled holder reports the book it now
            // shows.
            holder.itemView.setOnClickListener { onPick(book) }
        }
    }
}
