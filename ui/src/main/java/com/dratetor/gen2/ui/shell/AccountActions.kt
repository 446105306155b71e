package com.dratetor.gen2.ui.shell

/**
 * What the app bar's account menu can do. [onFeedback] is null without the FEEDBACK checkpoint;
 * [updateVersion] is null unless a downloadable update is available.
 */
data class AccountActions(
    val onMessages: () -> Unit,
    val onFeedback: (() -> Unit)?,
    val onSecurity: () -> Unit,
    val onConnectedApps: () -> Unit,
    val updateVersion: String?,
    val onUpdate: () -> Unit,
    val onLock: () -> Unit,
    val onSignOut: () -> Unit,
)
