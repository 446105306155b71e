/*
 * Starts the desktop app: it prepares Chromium, reads a server override and a server-setting flag,
 * then opens one window that shows App(). A close request first asks for confirmation when
 * DesktopWindow reports work would be lost. The window's AWT frame is stored in DesktopWindow once
 * it exists, so the dialog can centre over it.
 */
@file:JvmName("MainKt")

package com.dratetor.gen2.ui

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import org.jetbrains.compose.resources.painterResource

import com.dratetor.gen2.ui.platform.DesktopWindow
import com.dratetor.gen2.ui.platform.prepareChromium
import com.dratetor.gen2.ui.resources.Res
import com.dratetor.gen2.ui.resources.app_logo

import java.awt.event.WindowEvent

import javax.swing.JOptionPane

fun main() {
    prepareChromium()

    // The system property wins over the environment variable, and a blank environment value counts
    // as unset, so BOTL_SERVER set to spaces gives null.
    DeviceServer.launchOverride = System.getProperty("botl.server")
        ?: System.getenv("BOTL_SERVER")?.takeIf { it.isNotBlank() }
    // Only the exact string "true" turns this on; "TRUE" or a missing property gives false.
    DeviceServer.offered = System.getProperty("botl.serverSetting") == "true"

    application {
        val state = rememberWindowState(width = 1280.dp, height = 860.dp)
        val icon = painterResource(Res.drawable.app_logo)
        Window(
            onCloseRequest = {
                // Ask before closing rather than lose unsaved work to an accidental close.
                if (DesktopWindow.wouldLoseWork() && !leaveAnyway(DesktopWindow.frame)) return@Window
                exitApplication()
            },
            state = state,
            title = "TickTalk",
            icon = icon,
        ) {
            // Keyed on window, so this runs once per window instance; until it runs,
            // DesktopWindow.frame is null and the close dialog has no parent frame.
            LaunchedEffect(window) {
                DesktopWindow.frame = window
                val listener = object : java.awt.event.WindowListener {
                    override fun windowOpened(e: WindowEvent?) {}
                    override fun windowClosing(e: WindowEvent?) {
                        // The close question is asked in onCloseRequest, which runs on this same
                        // event; hiding the window here would hide it even after Cancel.
                    }

                    // Releases the window's resources once AWT reports it closed.
                    override fun windowClosed(e: WindowEvent?) = window.dispose()
                    override fun windowIconified(e: WindowEvent?) {}
                    override fun windowDeiconified(e: WindowEvent?) {}
                    override fun windowActivated(e: WindowEvent?) {}
                    override fun windowDeactivated(e: WindowEvent?) {}
                }
                window.addWindowListener(listener)
            }
            App()
        }

    }
}

// JOptionPane needs a java.awt.Component to centre over; uses the frame
// cached from LaunchedEffect.
private fun leaveAnyway(frame: java.awt.Frame?): Boolean = JOptionPane.showConfirmDialog(
    frame,
    "Changes you made will not be saved.",
    "Close TickTalk?",
    JOptionPane.OK_CANCEL_OPTION,
    JOptionPane.WARNING_MESSAGE,
) == JOptionPane.OK_OPTION
