/*
 * Shows one lesson: its name as the page title and each of its characters as a chip in a wrapping
 * row. The screen takes no extras; the lesson comes from ChineseCharacterViewModel.session(), so
 * selectCatalog must be called before navigate.
 */
package com.midero.homeschool.studytool.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.google.android.flexbox.FlexboxLayout
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.studytool.viewmodel.ChineseCharacterViewModel

/**
 * A lesson of the Chinese-character book: the catalog entry picked in the catalog list (taken
 * from the session) with the characters it teaches.
 */
@Route(group = "needLogin", path = "/needLogin/chineseCharacterChapter")
class ChineseCharacterChapterActivity : BaseActivity() {
    companion object {
        fun navigate() {
            // The path must match the @Route path on the class for ARouter to find this screen.
            ARouter.getInstance().build("/needLogin/chineseCharacterChapter").navigation()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chinese_character_chapter)
        // With no lesson selected, the title is empty and no chips are added.
        val catalog = ChineseCharacterViewModel.session().selectedCatalog
        setPageTitle(catalog?.name ?: "")
        val group = findViewById<FlexboxLayout>(R.id.ccWordGroup)
        val inflater = LayoutInflater.from(this)
        catalog?.words?.forEach { word ->
            val view = inflater.inflate(R.layout.view_item_cc_option, group, false) as TextView
            view.text = word
            group.addView(view)
        }
    }
}
