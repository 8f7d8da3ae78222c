package com.ixleria.sdk.callback

/**
 * The answer given to the merchant, as received: the kr-hash, kr-hash-algorithm, kr-answer-type and
 * kr-answer JSON on success, or the server's answer on an error (which may not be JSON).
 */
class LyraResponse(private val response: String) {
    /**
     * The answer is returned unchanged, without parsing.
     */
    override fun toString(): String = response
}
