/*
 * Bottom-sheet entry that reuses the question's own image as the answer: it closes the sheet, sets
 * answerPicPath to the cropped original from imgData and shows it in the answer preview. imgData
 * is forced with !!, and onCreate finishes the screen when it is null.
 */
package com.midero.homeschool.discovery.ui.activity

import android.view.View
import android.widget.RelativeLayout
import com.midero.homeschool.R
import com.midero.homeschool.view.AdmireImageView
import com.midero.homeschool.view.BottomSheetDialog

internal class SetAnswerOption(private val dialog: BottomSheetDialog, private val activity: SaveWrongTopicActivity) : BottomSheetDialog.BottomSheetItem<Any>() {
    override fun onClick(v: Any?) {
        dialog.dismiss()
        val imgResult = this.activity.imgData!!
        this.activity.answerPicPath = imgResult.oriCropImgUrl
        val answerPicReviewLayout = this@SetAnswerOption.activity.findViewById<RelativeLayout>(R.id.answerPicReviewLayout)
        answerPicReviewLayout.setVisibility(View.VISIBLE)
        val answerPicReviewView = this@SetAnswerOption.activity.findViewById<AdmireImageView>(R.id.answerPicReviewView)
        answerPicReviewView.setImage("file://" + this@SetAnswerOption.activity.answerPicPath)
    }
}
