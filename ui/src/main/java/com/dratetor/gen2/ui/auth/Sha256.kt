package com.dratetor.gen2.ui.auth

import java.security.MessageDigest

/**
 * SHA-256 with reusable output words, for [WorkSolver]: one instance hashes many messages.
 */
internal class Sha256 {
    private val digest = MessageDigest.getInstance("SHA-256")

    /** Hashes the first [len] bytes of [buf] into [out] as eight big-endian words. */
    fun hash(buf: ByteArray, len: Int, out: IntArray) {
        digest.update(buf, 0, len)
        val bytes = digest.digest()
        for (i in 0 until 8) {
            out[i] = ((bytes[i * 4].toInt() and 0xff) shl 24) or
                ((bytes[i * 4 + 1].toInt() and 0xff) shl 16) or
                ((bytes[i * 4 + 2].toInt() and 0xff) shl 8) or
                (bytes[i * 4 + 3].toInt() and 0xff)
        }
    }
}
