/*
 * Shows a swipeable run of pictures. launch packs the URI strings and the start index into a
 * bundle, and onCreate reads them back. A ViewPager2 adapter parses each string to a Uri, and the
 * label is kept in step with the selected page.
 */
package com.midero.homeschool.picturepreview.activity

import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.view.AdmireImageView

/** Pictures (URIs) one page each, opened at the given index, with "page/count" above them. */
class PicturePreviewActivity : BaseActivity() {
    companion object {
        /**
         * The keys "images" and "index" must match the ones read in onCreate.
         */
        fun launch(activity: BaseActivity, images: ArrayList<String>, index: Int) {
            ActivityNavigator.startActivity(activity, PicturePreviewActivity::class.java,
                Bundle().apply { putStringArrayList("images", images); putInt("index", index) })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picture_preview)
        // With no extra, the list is empty and the pager has no pages.
        val images = intent.getStringArrayListExtra("images") ?: arrayListOf()
        val indexView = findViewById<TextView>(R.id.pictureIndexView)
        val pager = findViewById<ViewPager2>(R.id.picturePager)
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = images.size

            // Each page fills the pager, as ViewPager2 requires of its page views.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                AdmireImageView(parent.context).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as AdmireImageView).setImage(Uri.parse(images[position]))
            }
        }
        // Registered before the jump below, so moving to the start page sets the label; position 2
        // of 12 reads "3/12".
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                indexView.text = "${position + 1}/${images.size}"
            }
        })
        // false jumps without a scroll animation; a missing index opens the first picture.
        pager.setCurrentItem(intent.getIntExtra("index", 0), false)
    }
}
