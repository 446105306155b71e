@file:JvmName("MailDraft_jvmKt")

package com.dratetor.gen2.ui.document

import com.dratetor.gen2.ui.platform.openWindow

import java.io.File
import java.lang.ProcessBuilder.Redirect
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the generated PDF in the machine's mail client as a draft with the
 * document attached.
 *
 * Returns null on success. When no mail client takes the draft, the PDF is
 * saved to disk instead and a message telling where comes back.
 */
suspend fun sharePdf(name: String, bytes: ByteArray): String? = withContext(Dispatchers.IO) {
    val subject = documentTitle(name)
    // Written before any client is tried, since each one is handed this file's path.
    val file = mailCopy(name, bytes)
    val os = System.getProperty("os.name").orEmpty().lowercase()
    // An exception from any launcher counts as not opened and falls back to saving.
    val opened = runCatching {
        when {
            os.startsWith("windows") -> SimpleMapi.draft(subject, file)
            os.startsWith("mac") -> macMail(file)
            else -> launched(listOf("xdg-email", "--subject", subject, "--attach", file.absolutePath))
        }
    }.getOrDefault(false)

    if (opened) null else savedForMail(name, bytes, subject)
}

/**
 * Writes a copy of the PDF into a fresh directory under the temp dir. Copies
 * older than a day are cleared by later drafts.
 */
private fun mailCopy(name: String, bytes: ByteArray): File {
    val root = File(System.getProperty("java.io.tmpdir"), "rpm-mail")
    val stale = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
    // listFiles is null before rpm-mail exists. Whole draft directories are removed by their own
    // age.
    root.listFiles()?.filter { it.lastModified() < stale }?.forEach(File::deleteRecursively)

    // A directory per draft keeps the plain file name without two drafts overwriting each other.
    val dir = File(root, UUID.randomUUID().toString()).also(File::mkdirs)
    return File(dir, pdfFileName(name)).apply { writeBytes(bytes) }
}

/**
 * Saves the PDF under Downloads (or the home folder) with a name not yet taken
 * and opens an empty mail draft with the subject.
 */
private fun savedForMail(name: String, bytes: ByteArray, subject: String): String {
    val home = File(System.getProperty("user.home"))
    val directory = File(home, "Downloads").takeIf(File::isDirectory) ?: home
    val fileName = pdfFileName(name)
    // Drops the four-character extension: "Report.pdf" gives "Report", then "Report (2).pdf",
    // "Report (3).pdf".
    val base = fileName.dropLast(4)
    val saved = generateSequence(1) { it + 1 }
        .map { if (it == 1) File(directory, fileName) else File(directory, "$base ($it).pdf") }
        .first { !it.exists() }
    saved.writeBytes(bytes)

    // mailto's subject wants percent-encoding; URLEncoder's "+" would land in
    // the subject line as a literal plus sign.
    val encoded = URLEncoder.encode(subject, StandardCharsets.UTF_8).replace("+", "%20")
    openWindow("mailto:?subject=$encoded")
    return "No mail app took the PDF, so it was saved to ${directory.name} as ${saved.name}: attach it to the email."
}

private fun launched(command: List<String>): Boolean {
    val process = ProcessBuilder(command)
        .redirectOutput(Redirect.DISCARD)
        .redirectError(Redirect.DISCARD)
        .start()
    // A client still running after the wait counts as a draft opened; one that
    // exits within it counts only with exit code 0.
    return !process.waitFor(3, TimeUnit.SECONDS) || process.exitValue() == 0
}

/** Standard output of the command, or "" on any failure or a non-zero exit. */
internal fun output(command: List<String>): String = runCatching {
    val process = ProcessBuilder(command).redirectError(Redirect.DISCARD).start()
    val text = process.inputStream.bufferedReader().readText()
    // Output is read to the end before waiting, so a child filling the pipe cannot stall past the
    // timeout.
    if (process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0) text else ""
}.getOrDefault("")

/**
 * Opens the file with the app that handles mailto: links, or Mail when none
 * is found.
 */
private fun macMail(file: File): Boolean {
    // Asks the system which app handles mailto: links.
    val handler = output(
        listOf(
            "osascript", "-l", "JavaScript", "-e",
            "ObjC.import('AppKit'); var u = \$.NSWorkspace.sharedWorkspace.URLForApplicationToOpenURL(\$.NSURL.URLWithString('mailto:someone@example.com')); u.isNil() ? '' : u.path.js",
        ),
    ).trim()
    // Empty output, from no handler or a failed script, means Mail.
    val app = handler.ifEmpty { "Mail" }
    return launched(listOf("open", "-a", app, file.absolutePath))
}
