/*
 * Provides the desktop versions of the platform hooks, backed by AWT, Swing and java.util.prefs.
 * Close questions and visibility listeners go into DesktopWindow's shared collections, and each
 * add returns a lambda that removes the same instance. Files are fetched with DeviceHttp on its
 * coroutine scope, then either written to a temporary folder and opened, or handed to a save
 * dialog that runs on the AWT event thread. Stored text lives in a per-user preferences node.
 * Several hooks are fixed constants or no-ops.
 */
package com.dratetor.gen2.ui.platform

import androidx.compose.runtime.Composable
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.session.DeviceHttp
import java.awt.Desktop
import java.awt.EventQueue
import java.awt.FileDialog
import java.io.File
import java.net.URI
import java.util.prefs.Preferences
import javax.swing.JOptionPane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Registers a question asked before the window closes; the returned function removes it again. */
fun askBeforeUnload(ask: () -> Boolean): () -> Unit {
    DesktopWindow.closeQuestions.add(ask)
    return { DesktopWindow.closeQuestions.remove(ask) }
}
fun keyboardShortcutsOffered(): Boolean = true
fun hasFinePointer(): Boolean = true
fun dealtBadgesHidden(): Boolean = false
fun reclaimKeyboard() {}
/**
 * Nothing is registered, so the returned remover does nothing.
 */
fun onEnterReleased(listener: () -> Unit): () -> Unit = {}
fun addressBar(): AddressBar? = null
@Composable fun SystemBack(enabled: Boolean, onBack: () -> Unit) {}

/**
 * The file comes off the device and goes to a temporary file, which is then
 * handed to the system to open.
 */
fun openDocument(url: String) {
    DeviceHttp.scope.launch {
        // If the fetch returns null, the job ends silently.
        val doc = DeviceHttp.fetch(url) ?: return@launch
        val dir = File(System.getProperty("java.io.tmpdir"), "rpm").apply { mkdirs() }
        // safeName keeps the file inside the rpm folder, so "a/b.pdf" becomes "a_b.pdf".
        val file = File(dir, safeName(doc.name))
        file.writeBytes(doc.bytes)
        // The file is removed when the JVM exits, not when the viewer closes.
        file.deleteOnExit()
        runCatching { Desktop.getDesktop().open(file) }
    }
}

fun download(url: String) {
    DeviceHttp.scope.launch {
        val doc = DeviceHttp.fetch(url) ?: return@launch
        // saveFile posts its own work to the AWT event queue, so the switch to Main only sets the
        // order of calls.
        withContext(Dispatchers.Main) { saveFile(doc.name, doc.type, doc.bytes) }
    }
}

/** Asks where to save the file with a save dialog that starts in Downloads. */
fun saveFile(name: String, type: String, bytes: ByteArray) {
    // FileDialog is modal, so setting isVisible blocks until the user picks a file or cancels.
    EventQueue.invokeLater {
        val dialog = FileDialog(DesktopWindow.frame, "Save", FileDialog.SAVE)
        dialog.directory = downloads().path
        dialog.file = safeName(name)
        dialog.isVisible = true
        // A null file means the user cancelled.
        val file = dialog.file ?: return@invokeLater
        runCatching { File(dialog.directory, file).writeBytes(bytes) }.onFailure {
            JOptionPane.showMessageDialog(
                DesktopWindow.frame,
                "The file could not be saved: ${it.message ?: it.javaClass.simpleName}",
                "Save",
                JOptionPane.ERROR_MESSAGE
            )
        }
    }
}

suspend fun pickFile(accept: String): PickedFile? = withContext(Dispatchers.Main) {
    val extensions = accept.split(',').map { it.trim() }.filter { it.startsWith(".") }.map { it.lowercase() }
    val dialog = FileDialog(DesktopWindow.frame, "Open", FileDialog.LOAD)
    if (extensions.isNotEmpty()) {
        // The name field is prefilled with "*.pdf;*.png", and the filter matches suffixes
        // case-insensitively.
        dialog.file = extensions.joinToString(";") { "*$it" }
        dialog.setFilenameFilter { _, name -> extensions.any { name.lowercase().endsWith(it) } }
    }
    dialog.isVisible = true
    val name = dialog.file ?: return@withContext null
    val file = File(dialog.directory, name)
    // A read failure returns null, the same as a cancel.
    runCatching { PickedFile(file.name, file.readBytes()) }.getOrNull()
}

private val preferences: Preferences by lazy { Preferences.userRoot().node("com/dratetor/botl") }
val DESKTOP_ACCOUNT_SCREENS = setOf("signin", "forgot", "reset")
/**
 * Any preferences error reads as a missing key.
 */
fun storedText(key: String): String? = runCatching { preferences.get(key, null) }.getOrNull()
fun storeText(key: String, value: String?) {
    runCatching {
        // A null value deletes the key, flush writes the change at once, and failures are ignored.
        if (value == null) preferences.remove(key) else preferences.put(key, value)
        preferences.flush()
    }
}

fun pageVisible(): Boolean = DesktopWindow.visible
fun onPageVisible(listener: () -> Unit): () -> Unit {
    DesktopWindow.visibleListeners.add(listener)
    return { DesktopWindow.visibleListeners.remove(listener) }
}

fun lockChannel(): LockChannel? = null

fun openWindow(url: String) {
    val opened = runCatching {
        val desktop = Desktop.getDesktop()
        // mailto links go to the mail client and all others to the browser; a malformed URI counts
        // as a failure.
        if (url.startsWith("mailto:")) desktop.mail(URI(url)) else desktop.browse(URI(url))
    }.isSuccess
    // Falls back to xdg-open when the Desktop API fails.
    if (!opened) runCatching { ProcessBuilder("xdg-open", url).start() }
}
fun openHomePage(url: String) = openWindow(url)

fun drawsAccountScreen(route: Route): Boolean =
    route is Route.Account && route.name in DESKTOP_ACCOUNT_SCREENS

fun installerName(): String? {
    val os = (System.getProperty("os.name") ?: "").lowercase()
    // Only an aarch64 Mac gets the arm64 archive.
    val arm = System.getProperty("os.arch") == "aarch64"
    return when {
        os.startsWith("windows") -> "windows.zip"
        os.startsWith("linux") -> "linux.zip"
        os.startsWith("mac") -> if (arm) "macos-arm64.zip" else "macos-x64.zip"
        else -> null
    }
}

/**
 * Falls back to the home folder when there is no Downloads directory.
 */
private fun downloads(): File =
    File(System.getProperty("user.home"), "Downloads").takeIf { it.isDirectory }
        ?: File(System.getProperty("user.home"))

/**
 * Separators, reserved characters and control characters become underscores, and a blank result
 * becomes "download".
 */
private fun safeName(name: String): String =
    name.replace(Regex("""[\\/:*?"<>|\x00-\x1f]"""), "_").ifBlank { "download" }
