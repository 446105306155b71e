package com.dratetor.gen2.ui.session

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.StructLayout
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

/**
 * A direct call to DPAPI `CryptProtectData` / `CryptUnprotectData` through the FFM API.
 * The secret is bound to the current Windows user: it cannot be decrypted from
 * another account.
 */
internal object Dpapi {
    /*
    The layout is `DATA_BLOB { DWORD cbData; [4] padding; void* pbData }` — on x64
    C aligns the struct to the pointer, so without a padding field the second member flies off
    into a neighbor.
     */
    private val BLOB: StructLayout = MemoryLayout.structLayout(
        ValueLayout.JAVA_INT.withName("cbData"),
        MemoryLayout.paddingLayout(4),
        ValueLayout.ADDRESS.withName("pbData"),
    )

    // UI is not allowed.
    private const val CRYPTPROTECT_UI_FORBIDDEN = 0x01

    private val linker = Linker.nativeLinker()
    /**
     * Global arena keeps the library loaded for the life of the process, as the handles below need
     * it.
     */
    private val crypt32 = SymbolLookup.libraryLookup("Crypt32", Arena.global())
    private val kernel32 = SymbolLookup.libraryLookup("Kernel32", Arena.global())

    // Both functions have the same form: (DATA_BLOB*, string, DATA_BLOB*, void*, void*, dword, DATA_BLOB*).
    private val shape: FunctionDescriptor = FunctionDescriptor.of(
        ValueLayout.JAVA_INT,
        ValueLayout.ADDRESS, ValueLayout.ADDRESS,
        ValueLayout.ADDRESS, ValueLayout.ADDRESS,
        ValueLayout.ADDRESS,
        ValueLayout.JAVA_INT,
        ValueLayout.ADDRESS,
    )
    /**
     * Resolved when the object is first used; a missing library or symbol throws then, not at each
     * call.
     */
    private val protectData = linker.downcallHandle(crypt32.find("CryptProtectData").orElseThrow(), shape)
    private val unprotectData = linker.downcallHandle(crypt32.find("CryptUnprotectData").orElseThrow(), shape)
    private val localFree = linker.downcallHandle(
        kernel32.find("LocalFree").orElseThrow(),
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    fun protect(bytes: ByteArray): ByteArray? = call(protectData, bytes)

    fun unprotect(bytes: ByteArray): ByteArray? = call(unprotectData, bytes)

    /**
     * The confined arena frees the input copy and both blobs when the block ends; the output
     * buffer is not in it and goes to LocalFree.
     */
    private fun call(function: MethodHandle, bytes: ByteArray): ByteArray? = Arena.ofConfined().use { arena ->
        // Allocate the actual length, but at least 1 byte, so an empty input still has a valid pointer.
        val input = arena.allocate(bytes.size.toLong().coerceAtLeast(1))
        MemorySegment.copy(bytes, 0, input, ValueLayout.JAVA_BYTE, 0, bytes.size)
        // pbData sits at offset 8: the 4-byte cbData plus 4 bytes of padding.
        val inputBlob = arena.allocate(BLOB).apply {
            set(ValueLayout.JAVA_INT, 0, bytes.size)
            set(ValueLayout.ADDRESS, 8, input)
        }
        // On output CryptoAPI returns the result in a newly allocated LocalAlloc block.
        val outputBlob = arena.allocate(BLOB)
        val nullPointer = MemorySegment.NULL

        // Description, optional entropy, reserved and prompt are all null, so protect and
        // unprotect match without extra entropy.
        val ok = function.invokeWithArguments(
            inputBlob, nullPointer, nullPointer, nullPointer, nullPointer,
            CRYPTPROTECT_UI_FORBIDDEN, outputBlob,
        ) as Int

        // Zero means failure, and no output block was allocated, so there is nothing to free.
        if (ok == 0) return null

        // cbData is the output size, e.g. 60 means exactly 60 bytes are copied out below.
        val length = outputBlob.get(ValueLayout.JAVA_INT, 0)
        // reinterpret is needed: the segment from outputBlob.get has zero length.
        val data = outputBlob.get(ValueLayout.ADDRESS, 8).reinterpret(length.toLong())
        try {
            data.toArray(ValueLayout.JAVA_BYTE)
        } finally {
            // The result block is allocated by the API and freed by the caller, otherwise it "leaks".
            localFree.invokeWithArguments(data)
        }
    }
}
