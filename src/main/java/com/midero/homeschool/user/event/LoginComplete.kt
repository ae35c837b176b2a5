package com.midero.homeschool.user.event

/**
 * Posted when the login screen closes: type 1 = logged in, 2 = cancelled.
 */
class LoginComplete(val type: Int)
