package com.midero.toolkit.util.coroutine

/** A failure with a message meant for the user, thrown inside a CoroutineHelper block. */
class CoroutineError(message: String?) : Exception(message)
