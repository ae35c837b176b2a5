/*
 * Lists RecommendItem rows with a name and a formatted score. Tapping a row passes its audio URL
 * and its Lottie view to the AudioPlayController given to the constructor.
 */
package com.midero.homeschool.reading.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.midero.homeschool.R
import com.midero.homeschool.base.bindView
import com.midero.homeschool.reading.model.RecommendItem
import com.midero.homeschool.reading.ui.AudioPlayController

/** Other users' readings of the text; a tap plays one through the shared controller. */
class RecommendAdapter(private val controller: AudioPlayController) : RecyclerView.Adapter<RecommendAdapter.Holder>() {
    private var items: List<RecommendItem> = emptyList()

    /**
     * Replaces the list and rebinds every row.
     */
    fun setItems(list: List<RecommendItem>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_read_recommend, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        // The score is formatted into the read_score string resource.
        holder.score.text = holder.itemView.context.getString(R.string.read_score, item.score)
        holder.itemView.setOnClickListener {
            // Rows without an audioUrl do nothing when tapped.
            item.audioUrl?.let { url -> controller.play(url, holder.playing) }
        }
    }

    /**
     * Views are found through bindView delegates on the row.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView by bindView(R.id.tvName)
        val score: TextView by bindView(R.id.tvScore)
        val playing: LottieAnimationView by bindView(R.id.animPlaying)
    }
}
