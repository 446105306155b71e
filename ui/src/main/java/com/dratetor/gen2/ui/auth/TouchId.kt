package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.session.DesktopFolders
import com.dratetor.gen2.ui.session.DesktopSealed
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * macOS biometrics for the desktop app.
 *
 * The sign-in is kept in a sealed file together with the Touch ID enrolment
 * the helper reported when it was kept. It is opened only after the helper
 * approves with the same enrolment; any mismatch forgets it.
 */
object TouchId : DeviceBiometrics {

    /**
     * The helper binary bundled in the app's resources, or null when not on a
     * Mac or when it is missing or not executable.
     */
    val helper: File? by lazy {
        // A missing os.name counts as not a Mac.
        val os = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT)
        if (!os.startsWith("mac")) return@lazy null
        val resources = System.getProperty("compose.application.resources.dir") ?: return@lazy null
        File(resources, "touchid/$HELPER_NAME").takeIf { it.isFile && it.canExecute() }
    }

    // The helper binary is named after the app, with path separators stripped.
    private val HELPER_NAME = "TickTalk".replace(Regex("[/:]"), "").trim().trimStart('.').ifEmpty { "App" }

    private val kept = DesktopSealed("touchid.bin")
    private val email = File(DesktopFolders.data, "touchid.email")

    override val words: BiometricWords = BiometricWords(
        keep = "Use Touch ID to sign in on this Mac",
        signIn = "Sign in with Touch ID",
        onThis = "on this Mac",
        stop = "Stop using Touch ID",
        unlock = "Unlock with Touch ID",
        changed = "This Mac's Touch ID fingers have changed since it kept your sign-in. Sign in with your password to keep it again.",
        passwordChanged = "Your password has changed since this Mac kept it. Sign in with your password.",
    )

    // How long a helper check result is reused.
    private const val CHECK_MILLIS = 10_000L
    /**
     * Starting at zero makes the first call always run the helper.
     */
    private var checkedAt = 0L
    private var checked = false

    /**
     * The lock is held while `check` runs, so concurrent callers may wait up to five seconds for
     * the helper.
     */
    @Synchronized
    override fun available(): Boolean {
        val now = System.currentTimeMillis()
        // For example, calls at 0s and 9s after a check reuse its result, and a call at 11s runs
        // the helper again.
        if (now - checkedAt > CHECK_MILLIS) {
            checked = check() != null
            checkedAt = now
        }
        return checked
    }

    /**
     * The email is only reported while the sealed file exists. A blank or unreadable email gives
     * null.
     */
    override fun keptEmail(): String? =
        runCatching { email.readText().trim() }.getOrNull()
            ?.ifEmpty { null }
            ?.takeIf { kept.exists }

    override suspend fun keep(kept: KeptSignIn): Boolean {
        val enrolment = ask("keep your sign-in on this Mac") ?: return false

        // The qualified name is needed because the parameter `kept` shadows the sealed file of the
        // same name.
        TouchId.kept.write(Json.encodeToString(Kept.serializer(), Kept(kept, enrolment)))
        // Success is judged by the file existing after the write. Without it, no email is written.
        if (!TouchId.kept.exists) {
            return false
        }

        // The email is written only once the sealed sign-in exists.
        email.parentFile.mkdirs()
        email.writeText(kept.email)
        return true
    }

    override suspend fun open(reason: String): BiometricOutcome {
        // Nothing sealed: drop whatever is left of the kept sign-in.
        if (!kept.exists) {
            return BiometricOutcome.Gone.also { forget() }
        }

        // Only the exact text "Unlock" gets unlock wording. Any other non-blank reason is shown as
        // the account name.
        val asking = if (reason == "Unlock") "unlock TickTalk"
        else if (reason.isBlank()) "sign in"
        else "sign in as $reason"
        val enrolment = ask(asking) ?: return BiometricOutcome.Declined

        kept.read()?.let {
            runCatching { Json.decodeFromString(Kept.serializer(), it) }.getOrNull()
        }?.let { opened ->
            // A different enrolment means the fingers changed since it was kept.
            if (opened.enrolment != enrolment) {
                return BiometricOutcome.Gone.also { forget() }
            }
            return BiometricOutcome.Opened(opened.signIn)
        }

        // Unreadable or missing contents are treated as gone.
        return BiometricOutcome.Gone.also { forget() }
    }

    override fun forget() {
        kept.write(null)
        email.delete()
    }

    @Serializable
    private data class Kept(val signIn: KeptSignIn, val enrolment: String)

    /** Asks the helper for the current enrolment without prompting, or null. */
    private fun check(): String? {
        val helper = helper ?: return null
        return runCatching {
            val process = ProcessBuilder(helper.path, "check")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // A helper that hangs is killed and counts as unavailable.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroy()
                return null
            }
            if (process.exitValue() == 0) process.inputStream.bufferedReader().readText().trim() else null
        }.getOrNull()
    }

    /** Prompts for Touch ID through the helper; the enrolment on approval, or null. */
    private suspend fun ask(reason: String): String? = withContext(Dispatchers.IO) {
        val helper = helper ?: return@withContext null
        val process = runCatching {
            ProcessBuilder(helper.path, "ask", reason)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        }.getOrNull() ?: return@withContext null

        try {
            // This waits without a timeout, since the prompt stays open until the user answers.
            // The caller's cancellation is the only way to stop it early.
            process.onExit().await()
        } catch (cancelled: CancellationException) {
            // Close the prompt when the caller is cancelled.
            process.destroy()
            throw cancelled
        }

        // A non-zero exit means the user declined or the helper failed. Either way the caller gets
        // null.
        if (process.exitValue() == 0) process.inputStream.bufferedReader().readText().trim() else null
    }
}
