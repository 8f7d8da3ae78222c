package com.ixleria.sdk.manager.dna

import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.exception.LyraMobException.DetailErrorType
import com.ixleria.sdk.exception.LyraMobException.ErrorType
import java.util.Base64

/**
 * Reads a form token: two lower-case hexadecimal characters giving the platform id, then the DNA
 * JSON in UTF-8, encoded in Base64 (standard alphabet, no line breaks).
 */
object DNAGenerator {
    private const val PLATFORM_ID_LENGTH = 2

    /**
     * The platform id at the start of the token, or null when the token does not start with one.
     */
    fun extractPlatformID(formToken: String): String? {
        if (formToken.length < PLATFORM_ID_LENGTH) return null
        val platformId = formToken.substring(0, PLATFORM_ID_LENGTH)
        // Upper-case hex is rejected: "AB" gives null.
        return if (platformId.all { it in '0'..'9' || it in 'a'..'f' }) platformId else null
    }

    /**
     * The DNA JSON text of the token. A token without platform id or without DNA is
     * FORMTOKEN_MALFORMED, a DNA that is not Base64 is DNA_BASE64 (both INVALID_FORMTOKEN).
     */
    @Throws(LyraMobException::class)
    internal fun extractDNA(formToken: String): String {
        // A token of exactly two characters has a platform id but no DNA.
        if (extractPlatformID(formToken) == null || formToken.length == PLATFORM_ID_LENGTH) {
            throw LyraMobException(ErrorType.INVALID_FORMTOKEN, DetailErrorType.FORMTOKEN_MALFORMED)
        }
        val dnaBytes = try {
            // The standard decoder rejects line breaks and any character outside the alphabet with
            // IllegalArgumentException.
            Base64.getDecoder().decode(formToken.substring(PLATFORM_ID_LENGTH))
        } catch (e: IllegalArgumentException) {
            throw LyraMobException(ErrorType.INVALID_FORMTOKEN, DetailErrorType.DNA_BASE64, e)
        }
        // Malformed UTF-8 sequences are replaced with U+FFFD, not rejected.
        return String(dnaBytes, Charsets.UTF_8)
    }
}
