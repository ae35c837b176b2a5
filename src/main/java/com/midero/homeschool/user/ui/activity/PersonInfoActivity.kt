/*
 * Shows the signed-in user's grade, name and portrait and lets the user change each of them.
 * UserBiz's user-info observer refills the views through init every time it emits. A chosen photo
 * is shown at once, uploaded to Aliyun OSS under "header/", and the returned URL is saved as the
 * portrait. A grade picked in the grade dialog is sent to the server and posted as GradeEvent, and
 * the name row opens ModifyNameFragment in fl_fragment. The PhotoChoiceUtil instance is stored in
 * the saved state and read back in onCreate, so onActivityResult can pass picker results to it
 * after the activity is recreated.
 */
package com.midero.homeschool.user.ui.activity

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.thirdparty.aliyun.AliYunOSSHelper
import com.midero.homeschool.user.GradeEnum
import com.midero.homeschool.user.GradeSubjectDialogs
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.bean.UserInfo
import com.midero.homeschool.user.ui.fragment.ModifyNameFragment
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.util.PhotoChoiceUtil
import com.midero.homeschool.util.showToastRes
import com.midero.homeschool.view.SelectDialogView
import com.midero.toolkit.util.singleClick
import com.midero.toolkit.view.BaseRecyclerView
import event.GradeEvent
import upload.UploadProgressCallback
import app.viewbinding.PersonInfoBinding
import java.util.ArrayList

class PersonInfoActivity : BaseActivity() {
    companion object {
        fun start(activity: BaseActivity) {
            ActivityNavigator.startActivity(activity, PersonInfoActivity::class.java, clozeLastPage = false)
        }
    }

    private var imagePath: String? = null
    private var imageUri: Uri? = null
    private lateinit var photoChoiceUtil: PhotoChoiceUtil
    private var grade = 0
    /**
     * Inflated on first access, which is the setContentView call in onCreate.
     */
    private val vBinding by lazy { PersonInfoBinding.inflate(layoutInflater) }
    private var userInfo: UserInfo? = null
    private lateinit var modifyNameFragment: ModifyNameFragment
    private var fragmentTransaction: FragmentTransaction? = null
    private var fragmentManager: FragmentManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(vBinding.root)
        setPageTitle(getString(R.string.person_info))


        // Only set when the activity is recreated; the !! requires the entry written in
        // onSaveInstanceState to be present.
        if (savedInstanceState != null) {
            photoChoiceUtil = savedInstanceState.getParcelable<PhotoChoiceUtil>("photoChoiceUtil")!!
        }


        // init runs again on each emission, so the labels and click handlers are rebuilt from the
        // latest UserInfo.
        UserBiz.getInstance().observeUserInfo(this) {
            userInfo = it
            init()
        }

    }

    private fun init() {
        // With no user info or no grade this falls back to 0; if fromGrade finds no match, the ?.
        // sets the label to null.
        grade = userInfo?.grade ?: 0
        vBinding.tvGrade.text = GradeEnum.fromGrade(grade)?.gradeInfo
        vBinding.tvName.text = userInfo?.name
        vBinding.ivHead.setImage(userInfo?.portrait)
        vBinding.rlPhoto.singleClick {
            // This is the assignment that onActivityResult depends on when no saved state was
            // restored.
            photoChoiceUtil = PhotoChoiceUtil.getInstance()
            photoChoiceUtil.bindActivity(this@PersonInfoActivity)
            photoChoiceUtil.setOnPhotoChoiceListener(object : PhotoChoiceUtil.PhotoChoiceListener {
                override fun onPhotoChosen(uri: Uri?, filePath: String?) {

                    // Store the URI and the file path before uploadUserImage, which uploads the file
                    // at imagePath once a URI is set.
                    this@PersonInfoActivity.setImageUri(uri)
                    imagePath = filePath ?: ""
                    vBinding.ivHead.setImageURI(uri)
                    uploadUserImage()
                }
            })

        }
        vBinding.rlName.singleClick {
            // The container is made visible before the fragment transaction places the fragment in
            // it.
            vBinding.flFragment.visibility = View.VISIBLE
            showModifyNameFragment()
        }
        vBinding.rlFollowClass.singleClick {
            GradeSubjectDialogs.showGradeDialog(
                this@PersonInfoActivity,
                grade,
                selectListener = object : SelectDialogView.SelectDialogListener() {
                    override fun onSelect(option: BaseRecyclerView.SelectOption<String, Boolean>?) {
                        // The option id becomes the stored grade, which modifyGrade sends and
                        // which the next dialog receives as its current selection.
                        grade = option?.id!!
                        vBinding.tvGrade.text = option?.text
                        modifyGrade()
                    }

                    // The grade dialog is handled as single-choice, so a multi-select result is
                    // ignored.
                    override fun onMultiSelect(options: ArrayList<BaseRecyclerView.SelectOption<String, Boolean>>?) {

                    }

                })

        }
    }

    private fun modifyGrade() {
        showLoading()
        // The loading dialog closes in both cases; GradeEvent is posted only once the server took the grade.
        UserBiz.getInstance().setUserInfo(this, grade = grade) {
            hideLoading()
            if (it.isSuccess) EventBus.post(GradeEvent(grade)) else showToastRes(R.string.modify_failed)
        }
    }

    private fun uploadUserImage() {
        // Nothing is uploaded until a URI has been set; imagePath is an empty string when the
        // picker gave no file path.
        imageUri?.let {
            AliYunOSSHelper.getInstance(application)?.uploadFile(
                imagePath!!,
                object : UploadProgressCallback {
                    override fun onSuccess(url: String) {
                        super.onSuccess(url)
                        // The OSS URL is saved as the portrait, and a toast appears only when that
                        // save fails.
                        UserBiz.getInstance().modifyUserInfo(
                            this@PersonInfoActivity,
                            portrait = url
                        ) {
                            if (!it.isSuccess) showToastRes(R.string.modify_failed)
                        }
                    }
                },
                "header/"
            )

        }

    }

    private fun showModifyNameFragment() {
        // supportFragmentManager is cached on the first call and reused after that.
        if (fragmentManager == null) {
            fragmentManager = supportFragmentManager
        }

        // A new transaction is needed on every call because a committed FragmentTransaction cannot
        // be committed again.
        fragmentTransaction = fragmentManager?.beginTransaction()?.setCustomAnimations(
            R.anim.in_from_right,
            R.anim.out_to_left
        )
        // A new fragment replaces whatever is in fl_fragment, and the back-stack entry lets Back
        // remove it.
        modifyNameFragment = ModifyNameFragment()
        modifyNameFragment.setNameModifyEvent(object : ModifyNameFragment.NameModifyEvent {

        })
        fragmentTransaction?.replace(R.id.fl_fragment, modifyNameFragment)
        fragmentTransaction?.addToBackStack(null)
        fragmentTransaction?.commit()
    }

    /**
     * Hiding the loading dialog also hides the name fragment container, for example when
     * modifyGrade finishes.
     */
    override fun hideLoading() {
        super.hideLoading()
        vBinding.flFragment.visibility = View.GONE
    }

    fun setImageUri(uri: Uri?) {
        imageUri = uri
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // photoChoiceUtil must already be set, either by a tap on the photo row or by the restore
        // in onCreate.
        photoChoiceUtil.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The singleton is stored before super so that onCreate can read it back from the same
        // bundle.
        outState.putParcelable("photoChoiceUtil", PhotoChoiceUtil.getInstance())
        super.onSaveInstanceState(outState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }
}
