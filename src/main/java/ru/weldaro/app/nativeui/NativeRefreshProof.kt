/*
 * Builds a pending proof shaped as the SHA-256 hex of a refresh token, a dot, then 32 random bytes
 * in hex. forRefresh accepts such a string only for the token it was built from, comparing the
 * hashes with MessageDigest.isEqual.
 */
package ru.weldaro.app.nativeui

import java.security.MessageDigest
import java.security.SecureRandom
import java.nio.charset.StandardCharsets

internal object NativeRefreshProof {
    private fun ByteArray.hex(): String = joinToString("") { "%02X".format(it) }

    private fun binding(refresh: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(refresh.toByteArray(StandardCharsets.UTF_8))
            .hex()
    }

    @JvmStatic
    fun createPending(refresh: String): String {
        val bound = binding(refresh)
        // Two uppercase hex digits per byte give 64 characters, the length forRefresh demands.
        val random = ByteArray(32).also(SecureRandom()::nextBytes).hex()
        return "$bound.$random"
    }

    // Returns the random part of the pending proof only if its binding matches the given refresh token.
    @JvmStatic
    fun forRefresh(pending: String?, refresh: String): String? {
        val parts = pending?.split('.', limit = 2) ?: return null
        // Splitting at the first dot only, with the random part required to be exactly 64 hex
        // digits, rejects anything createPending could not have produced.
        if (parts.size != 2 || !parts[1].matches(Regex("^[A-Fa-f0-9]{64}$"))) return null
        val actual = parts[0].toByteArray(StandardCharsets.US_ASCII)
        val expected = binding(refresh).toByteArray(StandardCharsets.US_ASCII)
        return parts[1].takeIf { MessageDigest.isEqual(actual, expected) }
    }
}
