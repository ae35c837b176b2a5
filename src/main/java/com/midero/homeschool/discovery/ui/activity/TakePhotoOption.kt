/*
 * Bottom-sheet entry that closes the sheet and opens CameraActivity; the save screen takes an
 * answer picture from the ImgProcessEvent it subscribes to in onResume.
 */
package com.midero.homeschool.discovery.ui.activity

import com.midero.homeschool.imageprocess.ui.activity.CameraActivity
import com.midero.homeschool.view.BottomSheetDialog

internal class TakePhotoOption(private val dialog: BottomSheetDialog, private val activity: SaveWrongTopicActivity) : BottomSheetDialog.BottomSheetItem<Any>() {

    override fun onClick(v: Any?) {
        this.dialog.dismiss()
        CameraActivity.launch(this.activity)
    }
}
