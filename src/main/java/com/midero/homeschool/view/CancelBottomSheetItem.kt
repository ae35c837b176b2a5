package com.midero.homeschool.view

/** The action sheet's cancel row: closes the sheet. */
class CancelBottomSheetItem(private val dialog: BottomSheetDialog) : BottomSheetDialog.BottomSheetItem<Any>() {
    override fun onClick(data: Any?) {
        dialog.dismiss()
    }
}
