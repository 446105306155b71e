package com.dratetor.gen2.ui.session

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM for a text secret in a file.
 *
 * The file stores the nonce (12 bytes), followed by the ciphertext with its tag. The key
 * is requested from [key] only at the moment of the actual reading/writing.
 *
 * There is no padding: GCM is a stream. A tampered file fails the tag check and reads
 * as null, never as someone else's value.
 */
class SealedFile(private val file: File, private val key: () -> SecretKey?) {

    /** The secret, or null if there is nothing or it is unintelligible. */
    fun read(): String? {
        if (!file.isFile) return null
        val key = key() ?: return null
        return runCatching {
            val blob = file.readBytes()
            val cipher = Cipher.getInstance(CIPHER)
            // The first 12 bytes are the nonce.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, blob, 0, NONCE))
            // The rest is ciphertext plus a 16-byte tag: a 5-byte secret gives a 33-byte file. A
            // short or altered file throws, which reads as null.
            cipher.doFinal(blob, NONCE, blob.size - NONCE).toString(Charsets.UTF_8)
        }.getOrNull()
    }

    /** Set through a temporary file and a rename, so that a killed process does not leave a torn file */
    fun write(value: String?) {
        if (value == null) {
            file.delete()
            return
        }
        // Without a key the write is skipped and the old file stays.
        val key = key() ?: return
        val cipher = Cipher.getInstance(CIPHER)
        // No IV is given, so each write gets a fresh random nonce from the provider.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val nonce = cipher.iv
        check(nonce.size == NONCE) { "A ${nonce.size}-byte GCM nonce" }
        val sealed = nonce + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        file.parentFile?.mkdirs()
        val next = File(file.parentFile, file.name + ".next")
        next.writeBytes(sealed)
        // Throws on non-POSIX file systems such as Windows; runCatching ignores it there.
        runCatching { Files.setPosixFilePermissions(next.toPath(), PosixFilePermissions.fromString("rw-------")) }
        // Renaming onto an existing file can fail on some platforms; delete the target and retry.
        if (!next.renameTo(file)) {
            file.delete()
            next.renameTo(file)
        }
    }

    private companion object {
        const val CIPHER = "AES/GCM/NoPadding"
        const val NONCE = 12
        const val TAG_BITS = 128
    }
}
