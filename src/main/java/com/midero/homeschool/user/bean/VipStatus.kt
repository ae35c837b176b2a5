/*
 * Holds VIP flags parsed by Gson. superVip stays null when the JSON lacks it, and @Keep keeps
 * these classes from being removed or renamed when shrinking.
 */
package com.midero.homeschool.user.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class VipStatus {
    @SerializedName("superVip")
    var superVip: SuperMemberStatus? = null

    companion object {


    }


    @Keep
    class SuperMemberStatus {

        @SerializedName("fullVip")
        var fullVip: Boolean = false

        @SerializedName("expVip")
        var expVip: Boolean = false

        @SerializedName("valid")
        var valid: Boolean = false

        @SerializedName("isVip")
        var isVip: Boolean = false


    }

}
