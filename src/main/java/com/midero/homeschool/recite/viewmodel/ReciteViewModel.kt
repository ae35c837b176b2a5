/*
 * Holds the recite texts loaded for a content and steps through them. The text being recited, its
 * ids and its picked paragraphs live in the companion's currentData, one object shared by the
 * recite screens. loadReciteProgress fills both, and hasNext and moveToNext find the current text
 * by its id in the loaded list.
 */
package com.midero.homeschool.recite.viewmodel

import androidx.lifecycle.ViewModel
import com.google.gson.reflect.TypeToken
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.recite.biz.ReciteBiz
import com.midero.homeschool.recite.model.ReciteBean
import com.midero.homeschool.recite.model.ReciteResultBean
import com.midero.homeschool.recite.model.ReciteShare
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.util.GsonHelper

/** The recite texts of a content and their progress; the text being recited is shared through [currentData]. */
class ReciteViewModel : ViewModel() {
    private var reciteList: List<ReciteBean> = emptyList()

    fun reciteList(): List<ReciteBean> = reciteList

    fun loadReciteProgress(activity: BaseActivity, listId: String?, contentId: String?, callback: () -> Unit) {
        currentData.learningListId = listId
        currentData.contentId = contentId
        ReciteBiz.getInstance().loadRecite(activity, listId, contentId) { entity ->
            activity.hideLoading()
            // On a failed or missing response the previous list stays, but the callback still runs
            // so the caller can redraw.
            if (entity != null && entity.isSuccess) {
                reciteList = GsonHelper.fromJson(entity.getData(), object : TypeToken<List<ReciteBean>>() {}) ?: emptyList()
            }
            callback()
        }
    }

    fun saveReciteResult(activity: BaseActivity, share: ReciteShare, result: ReciteResultBean?, callback: (NetResultEntity?) -> Unit) {
        ReciteBiz.getInstance().submitRecite(activity, share, result, callback)
    }

    /**
     * The position after the current text, found by id. With three texts and the second one
     * current, this gives 2; if the current text is not in the list, it gives -1.
     */
    private fun nextIndex(): Int = reciteList.indexOfFirst { it.id == currentData.reciteBean?.id }.let { if (it < 0) -1 else it + 1 }

    /**
     * False both when the current text is last (the index equals size) and when it was not found
     * (-1).
     */
    fun hasNext(): Boolean = nextIndex() in reciteList.indices

    /** Makes the next text current, with no paragraphs picked yet. */
    fun moveToNext() {
        // Call only after hasNext returns true; otherwise the index is out of range and this
        // throws.
        currentData.reciteBean = reciteList[nextIndex()]
        currentData.partList.clear()
    }

    companion object {
        @JvmStatic
        val currentData = ReciteShare()
    }
}
