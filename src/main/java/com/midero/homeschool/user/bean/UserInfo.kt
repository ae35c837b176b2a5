package com.midero.homeschool.user.bean

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * The signed-in user as the server returns it under data.user. toString() gives the JSON that
 * UserBiz stores and parses back.
 */
class UserInfo {
    @SerializedName("userId")
    var userId: String? = null

    @SerializedName("numId")
    var numId: String? = null

    // The profile update sends this field as "fullname".
    @SerializedName("name")
    var name: String? = null

    @SerializedName("portrait")
    var portrait: String? = null

    @SerializedName("grade")
    var grade: Int = 0

    @SerializedName("phone")
    var phone: String? = null

    @SerializedName("wxUnionid")
    var wxUnionid: String? = null

    @SerializedName("qqUnionid")
    var qqUnionid: String? = null

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
