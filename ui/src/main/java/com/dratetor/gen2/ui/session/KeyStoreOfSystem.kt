package com.dratetor.gen2.ui.session

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

internal object KeyStoreOfSystem {
    private const val SERVICE = "com.dratetor.ticktalk"
    private const val ACCOUNT = "session-key"

    fun key(): SecretKey? {
        // E.g. "Windows 11" becomes "windows 11" and matches "win"; any name matching neither
        // branch uses secret-tool.
        val os = System.getProperty("os.name").lowercase(Locale.ROOT)
        val store = when {
            // Windows: the key is in an encrypted file over DPAPI (directly via FFM).
            "win" in os -> DpapiStore(File(DesktopFolders.data, "session.key"))
            // macOS: the system keychain via `security`. `-w` on read is "print
            // raw password".
            "mac" in os -> CommandStore(
                read = listOf("security", "find-generic-password", "-s", SERVICE, "-a", ACCOUNT, "-w"),
                write = listOf("security", "add-generic-password", "-U", "-s", SERVICE, "-a", ACCOUNT, "-w"),
                twice = true, // -w asks for the password on stdin twice for confirmation
            )
            // Linux: Secret-Service via `secret-tool`.
            else -> CommandStore(
                read = listOf("secret-tool", "lookup", "service", SERVICE, "account", ACCOUNT),
                write = listOf("secret-tool", "store", "--label=TickTalk session key", "service", SERVICE, "account", ACCOUNT),
                twice = false,
            )
        }
        // The key exists after the first run: read, otherwise generate and save.
        // Base64 for a common storage: DPAPI encrypts a byte blob, and secret-tool
        // reads a string from stdin.
        val encoded = store.read()
        // A malformed stored value makes decode throw instead of returning null.
        if (encoded != null) return SecretKeySpec(Base64.getDecoder().decode(encoded), "AES")
        // 32 random bytes give an AES-256 key; Base64 turns it into 44 characters.
        val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
        if (!store.write(Base64.getEncoder().encodeToString(fresh))) return null
        // Read back rather than returning fresh, so the key used is the one the store really
        // holds; null if it cannot be read back.
        return store.read()?.let { SecretKeySpec(Base64.getDecoder().decode(it), "AES") }
    }

    /** Where to store the encoded key. [read] gives null if nothing is stored, [write] false if it failed. */
    private interface Store {
        fun read(): String?
        fun write(secret: String): Boolean
    }

    /* Windows: the encoded key sealed with DPAPI in a file. */
    private class DpapiStore(private val file: File) : Store {
        /**
         * No file means nothing stored, so key() generates and writes a new key.
         */
        override fun read(): String? = file.takeIf { it.isFile }?.let { Dpapi.unprotect(it.readBytes())?.toString(Charsets.US_ASCII) }
        override fun write(secret: String): Boolean = Dpapi.protect(secret.toByteArray(Charsets.US_ASCII))
            ?.also { file.parentFile.mkdirs(); file.writeBytes(it) } != null
    }

    // A console system utility: the secret goes via stdin, not in args (visible in ps).

    /** macOS `security` / Linux `secret-tool` */
    private class CommandStore(
        private val read: List<String>,
        private val write: List<String>,
        private val twice: Boolean,
    ) : Store {
        /**
         * trim drops the trailing newline of the tool output; empty output counts as nothing
         * stored.
         */
        override fun read(): String? = run(read, null)?.trim()?.takeIf { it.isNotEmpty() }
        override fun write(secret: String): Boolean = run(write, if (twice) "$secret\n$secret\n" else secret) != null

        private fun run(command: List<String>, input: String?): String? = runCatching {
            val process = ProcessBuilder(command).redirectErrorStream(false).start()
            // Closing stdin ends the input; the tools read until then, so this comes before
            // reading stdout.
            process.outputStream.use { out -> input?.let { out.write(it.toByteArray()) } }
            // Stdout is read on a background thread, so the timed wait applies even while the
            // tool keeps stdout open.
            var out = ""
            val reader = Thread { out = process.inputStream.bufferedReader().readText() }
                .apply { isDaemon = true; start() }
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroy()
                return null
            }
            reader.join()
            // A nonzero exit, such as item not found, gives null; runCatching also turns a tool
            // that cannot start into null.
            out.takeIf { process.exitValue() == 0 }
        }.getOrNull()
    }
}
