/*
 * Parses each HTTP response and aborts the request with a CoroutineError carrying the server's
 * message when the business code is 601; otherwise it returns false.
 */
package com.midero.homeschool.user.viewmodel

import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.util.coroutine.CoroutineError
import u6.HttpResult

class ErrorCodeChecker : HttpRequester.ResultHandler() {
    override fun handle(response: HttpResult): Boolean {
        val result = NetResultEntity.parse(response)
        // 业务码 601 时抛出，交由调用方的错误回调处理
        if (601 == result.getCode()) {
            throw CoroutineError(result.errorMessage)
        }

        return false
    }
}
