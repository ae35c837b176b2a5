/*
 * Keeps the parent lock in one shared LiveData and runs the network calls and the check dialog
 * around it. loadParentLockInfo fetches the stored password and publishes a ParentLock.
 * showParentLockCheck then checks a typed code against that value, so the lock must be loaded
 * first. The save and clear methods call the usercenter service and change the shared value only
 * when the response reports success.
 */
package com.midero.homeschool.user.viewmodel

import android.app.Application
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.view.OperationFragmentDialog
import com.midero.homeschool.postDelayedOnAppHandler
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.user.bean.ParentLock
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.homeschool.view.CodeInputView
import com.midero.toolkit.thirdparty.reactivex.RxErrorThrowable
import com.midero.toolkit.util.GsonHelper
import com.midero.toolkit.util.coroutine.CoroutineHelper
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.util.getString
import com.midero.toolkit.view.BoardShadowDrawable

class ParentLockViewModel(application: Application) : AndroidViewModel(application) {
    companion object {

        /**
         * Lives in the companion, so every instance and every screen shares it. Null means no lock
         * is loaded or the lock was cleared. Background code must use postValue, as setLockInfo
         * and clearPwdByPhoneCode do.
         */
        val lockLiveData = MutableLiveData<ParentLock?>()

        /**
         * May be called off the main thread.
         */
        fun setLockInfo(lock: ParentLock?) {
            lockLiveData.postValue(lock)
        }

        /**
         * 展示ParentLockCheck弹出层
         */
        fun showParentLockCheck(activity: BaseActivity, complete: () -> Unit) {
            val dlg = OperationFragmentDialog.create()
                .inflate(
                    activity,
                    R.layout.dialog_parent_lock_check
                )

            val closeImgView = dlg.findView<ImageView>(R.id.closeBtnView)
            val boardParent = dlg.findView<ConstraintLayout>(R.id.boardParentView)
            val codeInputView = dlg.findView<CodeInputView>(R.id.codeInputView)
            val pwdError = dlg.findView<TextView>(R.id.pwdErrorView)
            // Focus goes back to the code input 100 ms after any dismiss, whether it came from a
            // correct code or from the close button.
            dlg.setDimAmount(1f)
                .setGravity(Gravity.BOTTOM)
                .setOnDismissListener {
                    //弹层消失后，100ms后聚焦到输入控件上
                    activity.postDelayedOnAppHandler({
                        codeInputView.requestFocusInput()
                    }, 100L)
                }
            BoardShadowDrawable.applyTo(boardParent, radius = activity.dpToPx(32F))
            codeInputView.setInputListener(object : CodeInputView.InputCompleteListener {
                override fun onInputComplete(str: StringBuilder, inputResult: Int) {
                    // The check runs only when the typed length equals inputResult; with
                    // inputResult 4, typing 123 does nothing, while typing 1234 is compared.
                    if (str.length == inputResult) {
                        val parentLock = lockLiveData.value
                        // The code is compared with the cached lock, not the server, so if no lock
                        // was published every code goes to the error branch. userHasChecked is
                        // then set on the held object with no new emission, so observers are not
                        // notified.
                        if (parentLock != null && str.toString() == parentLock.lockNumber) {

                            //关闭弹层
                            dlg.dismiss()
                            // 标记已经验证
                            parentLock.userHasChecked = true
                            complete.invoke()
                        } else {
                            // A wrong code empties the input and shows the error text, and the
                            // dialog stays open for another try.
                            codeInputView.setText("")
                            pwdError.visibility = View.VISIBLE
                        }
                    }
                }
            })
            // Both branches dismiss, so any click here closes the dialog without calling complete.
            closeImgView.setOnClickListener { v ->
                if (v.id == R.id.closeBtnView) {
                    dlg.dismiss()
                } else {
                    dlg.dismiss()
                }
            }
            dlg.show(activity.supportFragmentManager, null)
        }

        fun loadParentLockInfo(ctx: Context) {
            // A null result becomes an exception, so the error branch runs instead of success; it
            // does nothing and leaves lockLiveData unchanged. The success branch assigns value
            // directly, which LiveData allows only on the main thread.
            CoroutineHelper.execute({
                val parentLock = getParentLockInfo(ctx)
                if (parentLock == null) {
                    throw RxErrorThrowable("Not found user in lock!")
                }
                parentLock
            }, success = { pwdInfo ->
                lockLiveData.value = pwdInfo
            }, error = { msg, ex ->
                // 加载失败时不做处理
            })
        }

        /**
         * Maps the pwd field of a method 1 response. For pwd "1234" the lock gets lockStatus 0 and
         * lockNumber "1234"; an empty or missing pwd gives lockStatus -1 and no number. An
         * unsuccessful response returns null.
         */
        private fun getParentLockInfo(ctx: Context): ParentLock? {
            val result = HttpRequester.RequestBuilder(ctx, AppConfig.requestUserData())
                .setService("usercenter")
                .setMethod(1)
                .execute()
            val netResult = NetResultEntity.parse(result)
            if (netResult.isSuccess) {
                val resultData = netResult.getData() as JsonObject
                val pwd = getString(resultData, "pwd", "")
                val parentLock = ParentLock()
                if (pwd.isNullOrEmpty()) {
                    parentLock.lockStatus = -1
                } else {
                    parentLock.lockStatus = 0
                    parentLock.lockNumber = pwd
                }
                return parentLock
            }
            return null
        }

    }

    /**
     * The ParentLock gets lockStatus 0 and codeStr only when both the response and its success
     * flag are true. Otherwise it keeps its default fields when it reaches the callback.
     */
    fun saveParentLockPwd(activity: BaseActivity, codeStr: String) {
        activity.showLoading()
        CoroutineHelper.execute({
            val netResult = requestSavePwd(activity, codeStr)
            val parentLock = ParentLock()
            if (netResult.isSuccess) {
                val resultData = netResult.getData() as JsonObject
                val success = GsonHelper.getBoolean(resultData, "success", false)
                if (success) {
                    parentLock.lockStatus = 0
                    parentLock.lockNumber = codeStr
                }
            }
            parentLock
        }, success = { parentLock ->
            activity.hideLoading()
            // Only a lock the server accepted is published; a failure keeps the current one.
            if (parentLock.hasSet()) lockLiveData.value = parentLock
        })

    }

    /**
     * Clears the lock by saving an empty pwd through requestSavePwd. Only a reported success sets
     * lockLiveData to null.
     */
    fun clearPwdByPwd(activity: BaseActivity, codeStr: String) {
        activity.showLoading()
        CoroutineHelper.execute({
            val netResult = requestSavePwd(activity, "")
            var cleared = false
            if (netResult.isSuccess) {
                val resultData = netResult.getData() as JsonObject
                val success = GsonHelper.getBoolean(resultData, "success", false)
                if (success) {
                    cleared = true
                }
            }
            cleared
        }, success = { clearSuccess ->
            activity.hideLoading()
            if (clearSuccess) {
                lockLiveData.value = null
            }
        })
    }

    /**
     * Verifies codeStr through requestUserVerify instead of the stored password. On success the
     * lock is nulled inside the background block, which is why postValue is used. The empty string
     * result only leads to the callback that hides loading.
     */
    fun clearPwdByPhoneCode(activity: BaseActivity, codeStr: String) {
        activity.showLoading()
        CoroutineHelper.execute({
            val json = JsonObject()
            json.addProperty("code", codeStr)
            val result = HttpRequester.RequestBuilder(
                activity,
                AppConfig.requestUserVerify()
            )
                .setService("usercenter")
                .setMethod(2)
                .setJsonBody(json.toString())
                .execute()
            val netResult = NetResultEntity.parse(result)
            if (netResult.isSuccess) {
                if (netResult.isSuccess) {
                    val resultData = netResult.getData() as JsonObject
                    val success = GsonHelper.getBoolean(resultData, "success", false)
                    if (success) {
                        lockLiveData.postValue(null)
                    }
                }
            }
            ""
        }, success = {
            activity.hideLoading()
        })
    }

    /**
     * Used by both save and clear, this sends pwd with method 2 to the endpoint that
     * getParentLockInfo reads with method 1. It returns the parsed result unchecked.
     */
    private fun requestSavePwd(
        activity: BaseActivity,
        pwd: String
    ): NetResultEntity {
        val json = JsonObject()
        json.addProperty("pwd", pwd)
        val result =
            HttpRequester.RequestBuilder(
                activity,
                AppConfig.requestUserData()
            )
                .setService("usercenter")
                .setMethod(2)
                .setJsonBody(json.toString())
                .execute()
        return NetResultEntity.parse(result)
    }

}
