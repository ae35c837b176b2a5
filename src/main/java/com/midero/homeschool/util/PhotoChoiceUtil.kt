package com.midero.homeschool.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.view.BottomSheetDialog
import com.midero.homeschool.view.CancelBottomSheetItem
import java.io.File

/**
 * Gets a photo from the camera or the gallery. One shared instance (CREATOR.getInstance()); it is
 * Parcelable so the pending camera file survives the activity being recreated. The chosen photo
 * arrives in the listener as (uri, file path).
 */
class PhotoChoiceUtil private constructor(private var photoPath: String?) : Parcelable {
    private var listener: PhotoChoiceListener? = null

    interface PhotoChoiceListener {
        fun onPhotoChosen(uri: Uri?, filePath: String?)
    }

    fun setOnPhotoChoiceListener(listener: PhotoChoiceListener?) {
        this.listener = listener
    }

    /** Offers "take photo" / "choose from album" / cancel in an action sheet on [activity]. */
    fun bindActivity(activity: BaseActivity) {
        val dialog = BottomSheetDialog.newInstance(activity)
        val takePhoto = object : BottomSheetDialog.BottomSheetItem<Any>() {
            override fun onClick(data: Any?) {
                dialog.dismiss()
                takePhoto(activity)
            }
        }
        takePhoto.setText(activity.getString(R.string.photo_take))
        dialog.addItem(takePhoto)
        val album = object : BottomSheetDialog.BottomSheetItem<Any>() {
            override fun onClick(data: Any?) {
                dialog.dismiss()
                selectImage(activity)
            }
        }
        album.setText(activity.getString(R.string.photo_from_album))
        dialog.addItem(album)
        val cancel = CancelBottomSheetItem(dialog)
        cancel.setText(activity.getString(R.string.photo_cancel))
        dialog.setCancelItem(cancel)
        dialog.show(activity.supportFragmentManager, "photo_choice")
    }

    /** Opens the camera writing into a new file in the app's pictures directory. */
    fun takePhoto(activity: Activity) {
        val dir = activity.getExternalFilesDir("Pictures") ?: activity.filesDir
        val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
        photoPath = file.absolutePath
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO)
    }

    fun selectImage(activity: Activity) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        activity.startActivityForResult(intent, REQUEST_SELECT_IMAGE)
    }

    /** Only a successful result of this util's own requests reaches the listener. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_TAKE_PHOTO -> {
                val path = photoPath ?: return
                listener?.onPhotoChosen(Uri.fromFile(File(path)), path)
            }
            REQUEST_SELECT_IMAGE -> {
                val uri = data?.data ?: return
                FileManagerHelper.copyFile(activity, uri, false) { path ->
                    listener?.onPhotoChosen(uri, path)
                }
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(photoPath)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PhotoChoiceUtil> {
        const val REQUEST_TAKE_PHOTO = 2101
        const val REQUEST_SELECT_IMAGE = 2102
        const val EXTRA_PHOTO_PATH = "photo_choice_path"

        private var instance: PhotoChoiceUtil? = null

        @JvmStatic
        fun getInstance(): PhotoChoiceUtil {
            return instance ?: PhotoChoiceUtil(null).also { instance = it }
        }

        /** Takes over a pending camera file path carried by a result intent. */
        fun handleResultIntent(intent: Intent) {
            intent.getStringExtra(EXTRA_PHOTO_PATH)?.let { getInstance().photoPath = it }
        }

        /** A restored copy becomes the shared instance, keeping its pending camera file. */
        override fun createFromParcel(source: Parcel): PhotoChoiceUtil {
            val restored = PhotoChoiceUtil(source.readString())
            instance?.listener?.let { restored.listener = it }
            instance = restored
            return restored
        }

        override fun newArray(size: Int): Array<PhotoChoiceUtil?> = arrayOfNulls(size)
    }
}
