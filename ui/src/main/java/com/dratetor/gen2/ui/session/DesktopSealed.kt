package com.dratetor.gen2.ui.session

import java.io.File

/** A file in the desktop data folder, sealed with the session key (see [SealedFile]). */
class DesktopSealed(name: String) {

    private val file = File(DesktopFolders.data, name)
    /**
     * The key is passed as a lambda, so sessionKey is read when SealedFile calls it, not when this
     * object is built.
     */
    private val sealed = SealedFile(file, { sessionKey })

    /** True once something has been stored. */
    val exists: Boolean get() = file.isFile

    /** The stored value, as [SealedFile] reads it. */
    fun read(): String? = sealed.read()

    /** Hands [value] to [SealedFile] to store. */
    fun write(value: String?) = sealed.write(value)
}
