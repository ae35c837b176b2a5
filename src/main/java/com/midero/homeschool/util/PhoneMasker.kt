package com.midero.homeschool.util

import android.content.Context

/** Phone number display and checks. */
object PhoneMasker {
    private val PHONE = Regex("^1\\d{10}$")

    /** 13812345678 -> 138****5678; anything not 11 characters long is shown as it is. */
    fun mask(context: Context, phone: String): String {
        if (phone.length != 11) {
            return phone
        }
        return phone.substring(0, 3) + "****" + phone.substring(7)
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    fun isPhoneValid(context: Context, phone: String?): Boolean {
        return phone != null && PHONE.matches(phone)
    }

    /** Joins the texts in order into one string, null for no list. */
    fun concat(list: List<String>?): String? {
        return list?.joinToString("")
    }
}
