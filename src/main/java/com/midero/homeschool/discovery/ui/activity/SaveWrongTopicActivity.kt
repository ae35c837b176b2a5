/*
 * Screen for saving a wrong question: it shows the processed question image passed in as JSON,
 * lets the user pick grade and subject, attach an answer picture or text, then uploads the images
 * and posts the record. onCreate reads the intent data, onGlobalLayoutComplete fills in defaults
 * and wires the controls, and the grade, subject and answer-option helper classes write back into
 * the internal fields. uploadAndSave is a chain: each pass uploads at most one missing image,
 * returns, and runs again from that upload's success callback until the URLs it needs are present,
 * then sends the save request.
 */
package com.midero.homeschool.discovery.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.imageprocess.bean.ImgProcessorResult
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.thirdparty.aliyun.AliYunOSSHelper
import com.midero.homeschool.user.GradeEnum
import com.midero.homeschool.user.GradeSubjectDialogs
import com.midero.homeschool.user.SubjectEnum
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.homeschool.view.AdmireImageView
import com.midero.homeschool.view.BottomSheetDialog
import com.midero.toolkit.thirdparty.reactivex.RxHelper
import com.midero.toolkit.thirdparty.reactivex.RxObserver
import com.midero.toolkit.util.ClickBinder
import com.midero.toolkit.util.GsonHelper
import com.midero.toolkit.view.BoardShadowDrawable
import upload.UploadProgressCallback
import r6.KeyValuePair
import com.midero.homeschool.view.CancelBottomSheetItem
import java.lang.ref.WeakReference
import event.ImgProcessEvent
import java.io.File

class SaveWrongTopicActivity : BaseActivity() {
    /**
     * Local file paths of the images; the matching ImageUrl fields hold their uploaded URLs, and
     * once non-empty they stop uploadAndSave from uploading that image again.
     */
    private var topicPicPath: String? = null
    internal var answerPicPath: String? = null
    private var topicImageUrl: String? = null
    private var answerImageUrl: String? = null
    internal var grade: GradeEnum? = null
    internal var subject: SubjectEnum? = null
    /**
     * Parsed once, on first access, from the "__DATA" JSON extra written by start; a null result
     * makes onCreate finish the screen.
     */
    internal val imgData: ImgProcessorResult? by lazy {
        val jsonData = this@SaveWrongTopicActivity.intent.getStringExtra("__DATA")
        GsonHelper.fromJson(ImgProcessorResult::class.java, jsonData)
    }

    companion object {
        /** The save screen open now, which takes a photographed answer (ImgProcessEvent). */
        internal var current: WeakReference<SaveWrongTopicActivity>? = null

        /**
         * Packs the JSON under the same "__DATA" key that imgData reads.
         */
        fun start(activity: BaseActivity, jsonData: String) {
            val bundle = Bundle()
            bundle.putString("__DATA", jsonData)
            val intent = Intent(activity, SaveWrongTopicActivity::class.java)
            intent.putExtras(bundle)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstancesState: Bundle?) {
        this@SaveWrongTopicActivity.setPageName(SaveWrongTopicActivity::class.simpleName)
        super.onCreate(savedInstancesState)
        // Set before the data check, so it points at this instance even when the screen finishes
        // at once.
        current = WeakReference(this)
        setContentView(R.layout.activity_save_wrong_topic)
        if (imgData == null) {
            this@SaveWrongTopicActivity.finish()
            return
        }
        // The lazy value was computed and checked just above, so this !! cannot throw.
        val imgProcessorResult = imgData!!
        // The black-and-white image is the question picture; SetAnswerOption uses the cropped
        // original instead.
        topicPicPath = imgProcessorResult.bwImgUrl
        val imageView = this@SaveWrongTopicActivity.findViewById<AdmireImageView>(R.id.imageView)
        imageView.setImage("file://$topicPicPath")
        setPageTitle("保存错题")
        var bottomOptBoard = this@SaveWrongTopicActivity.findViewById<RelativeLayout>(R.id.bottomOptBoard)
        BoardShadowDrawable.applyTo(bottomOptBoard)
    }

    /**
     * 更新年级和学科后调用
     */
    internal fun updateOkButton() {
        // Both must be set; uploadAndSave forces grade and subject with !!, so this gate is what
        // keeps them non-null when OK is pressed.
        val enable = grade != null && subject != null
        val btnOkView = findViewById<TextView>(R.id.btnOkView)
        btnOkView.setEnabled(enable)
    }

    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        // The default grade comes from the user's profile; a value fromGrade cannot map gives
        // null, an empty label and a disabled OK button.
        val grade = UserBiz.getInstance().getGrade(this@SaveWrongTopicActivity)
        this@SaveWrongTopicActivity.grade = GradeEnum.fromGrade(grade)
        val selGradeView = this@SaveWrongTopicActivity.findViewById<TextView>(R.id.selGradeView)
        if (this@SaveWrongTopicActivity.grade == null)
            selGradeView.setText(null)
        else
            selGradeView.setText(this@SaveWrongTopicActivity.grade?.gradeInfo)
        this@SaveWrongTopicActivity.updateOkButton()

        val setGradeItemView = this@SaveWrongTopicActivity.findViewById<RelativeLayout>(R.id.setGradeItemView)
        ClickBinder.bind(setGradeItemView, 500L) {
            // With no grade or subject chosen yet, 0 is passed as the current selection.
            GradeSubjectDialogs.showGradeDialog(this, this@SaveWrongTopicActivity.grade?.grade ?: 0, selectListener = GradeSelectListener(this))
        }

        val setSubjectItemView = this@SaveWrongTopicActivity.findViewById<RelativeLayout>(R.id.setSubjectItemView)
        ClickBinder.bind(setSubjectItemView, 500L) {
            GradeSubjectDialogs.showSubjectDialog(this, this@SaveWrongTopicActivity.subject?.index ?: 0, SubjectSelectListener(this))
        }

        val addPicBtn = this@SaveWrongTopicActivity.findViewById<RelativeLayout>(R.id.addPicBtn)
        ClickBinder.bind(addPicBtn, 500L) {
            // The sheet offers taking a photo or reusing the question image as the answer, plus a
            // cancel entry.
            val dialog = BottomSheetDialog.newInstance(this)
            val takePhotoItem = TakePhotoOption(dialog, this)
            takePhotoItem.setText(this.getString(R.string.take_photo))
            takePhotoItem.setIcon(null)
            dialog.addItem(takePhotoItem)

            val setAnswerItem = SetAnswerOption(dialog, this)
            setAnswerItem.setText("将题目原图设为答案")
            setAnswerItem.setIcon(null)
            dialog.addItem(setAnswerItem)

            val cancelOption = CancelBottomSheetItem(dialog)
            cancelOption.setText(this.getString(R.string.cancel))
            dialog.setCancelItem(cancelOption)
            dialog.show(this.supportFragmentManager, "")
        }


        val delPicBtn = this@SaveWrongTopicActivity.findViewById<ImageView>(R.id.delPicBtn)
        // Clearing both the path and the URL makes the next save skip the answer upload and send
        // an empty answerImageUrl.
        delPicBtn.setOnClickListener(View.OnClickListener { v ->
            this@SaveWrongTopicActivity.findViewById<AdmireImageView>(R.id.answerPicReviewView).reset()
            this@SaveWrongTopicActivity.findViewById<RelativeLayout>(R.id.answerPicReviewLayout).setVisibility(View.GONE)
            this@SaveWrongTopicActivity.answerPicPath = null
            this@SaveWrongTopicActivity.answerImageUrl = null
        })

        val btnOkView = this@SaveWrongTopicActivity.findViewById<TextView>(R.id.btnOkView)
        ClickBinder.bind(btnOkView) {
            this@SaveWrongTopicActivity.uploadAndSave()
        }

    }

    /**
     * Holds the activity's lock for each pass; later passes are posted through uiHandler from the
     * upload callback rather than run inside it.
     */
    @Synchronized
    private fun uploadAndSave() {
        this@SaveWrongTopicActivity.hideKeyboard()
        // Step 1 uploads the question image until it has a URL. Example with an answer picture:
        // pass 1 uploads the question, pass 2 the answer, pass 3 sends the request; without one,
        // pass 2 sends it.
        if (topicImageUrl.isNullOrEmpty()) {
            //上传题目原图
            val topicPic = File(topicPicPath!!)
            // A missing file ends the chain silently and nothing is sent.
            if (!topicPic.exists()) {
                return
            }

            val helper = AliYunOSSHelper.getInstance(this.application)
            // With no helper nothing is uploaded and the method still returns, so no request goes
            // out.
            if (helper != null) {
                helper.uploadFile(topicPicPath!!, object : UploadProgressCallback {
                    override fun onSuccess(url: String) {
                        super.onSuccess(url)
                        this@SaveWrongTopicActivity.topicImageUrl = url
                        // Only success re-enters; the stored URL makes the next pass skip this
                        // step.
                        this@SaveWrongTopicActivity.uiHandler().post(Runnable({ this@SaveWrongTopicActivity.uploadAndSave() }))
                    }

                })
            }
            return
        }
        // Step 2 runs only when an answer picture was chosen and not yet uploaded; otherwise the
        // method goes straight to the request.
        if ((answerImageUrl.isNullOrEmpty()) && answerPicPath != null) {
            //上传答案图片
            val answerPic = File(answerPicPath!!)
            if (!answerPic.exists()) {
                return
            }

            val helper = AliYunOSSHelper.getInstance(this.application)
            if (helper != null) {
                helper.uploadFile(answerPicPath!!, object : UploadProgressCallback {
                    override fun onSuccess(url: String) {
                        super.onSuccess(url)
                        this@SaveWrongTopicActivity.answerImageUrl = url
                        this@SaveWrongTopicActivity.uiHandler().post(Runnable({ this@SaveWrongTopicActivity.uploadAndSave() }))
                    }
                })
            }
            return
        }
        // Step 3 builds and sends the request inside RxHelper.execute, and the observer receives
        // the parsed result.
        RxHelper.execute({
            val requestParams = ArrayList<KeyValuePair<String, String>>()
            // Non-null because OK is enabled only with both grade and subject set, and
            // topicImageUrl was filled by step 1.
            requestParams.add(KeyValuePair("subject", this@SaveWrongTopicActivity.subject!!.subjectName))
            requestParams.add(KeyValuePair("grade", this@SaveWrongTopicActivity.grade!!.grade.toString()))
            requestParams.add(KeyValuePair("imageUrl", this@SaveWrongTopicActivity.topicImageUrl!!))
            // Without an answer picture the field is sent as an empty string.
            requestParams.add(KeyValuePair("answerImageUrl", this@SaveWrongTopicActivity.answerImageUrl ?: ""))
            requestParams.add(KeyValuePair("answerText", this@SaveWrongTopicActivity.findViewById<EditText>(R.id.answerTxtEditView).getText().toString()))
            val result = HttpRequester.RequestBuilder(this, AppConfig.wrongTopicSaveUrl())
                    .setService("go-discovery")
                    .setParameters(requestParams)
                    .setMethod(3)
                    .execute()
            NetResultEntity.parse(result)
        }, RxObserver<NetResultEntity>({ entity ->
            if (entity.isSuccess) {
                this@SaveWrongTopicActivity.hideLoading()
                this@SaveWrongTopicActivity.finish()
            }
        }, {
            // 出错时不做处理
        }))
    }

    override fun onResume() {
        super.onResume()
        EventBus.subscribe(ImgProcessEvent::class.java) { event ->
            this@SaveWrongTopicActivity.answerPicPath = event.result.bwImgUrl
            this@SaveWrongTopicActivity.findViewById<RelativeLayout>(R.id.answerPicReviewLayout).setVisibility(View.VISIBLE)
            val answerPicReviewView = this@SaveWrongTopicActivity.findViewById<AdmireImageView>(R.id.answerPicReviewView)
            answerPicReviewView.setImage("file://" + this@SaveWrongTopicActivity.answerPicPath)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the ImgProcessEvent subscription made in onResume.
        EventBus.unsubscribe(ImgProcessEvent::class.java)
    }
}
