package com.midero.toolkit.thirdparty.reactivex

/** A failure with a message meant for the user. */
class RxErrorThrowable(message: String? = "") : Throwable(message)
