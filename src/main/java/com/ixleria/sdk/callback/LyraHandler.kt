package com.ixleria.sdk.callback

import com.ixleria.sdk.exception.LyraException

/**
 * The merchant's callback for one payment: success with the server's answer, or an error with the
 * answer when there is one.
 */
interface LyraHandler {
    fun onSuccess(lyraResponse: LyraResponse)

    /**
     * Defaults to null, so an error can be reported without any server answer.
     */
    fun onError(lyraException: LyraException, lyraResponse: LyraResponse? = null)
}
