/*
 * Shows one dialog whose body switches on a SecurityTask held in local state: None offers the
 * actions, Scan, Remove and Email each walk through one step, and Confirm puts a check in front of
 * whichever task was on screen. The security state is loaded once on entry, and every button that
 * calls the server goes through the local run helper. That helper clears old messages, ignores
 * taps while a call is running, and turns a refusal into either a Confirm task or an error line.
 * The step functions such as beginScan and finishEmail are handed the shared state holders rather
 * than returning values.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.common.AppDialogFrame
import com.dratetor.gen2.ui.data.ServerException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Reads the account's sign-in security into [security]; a refusal goes to [error] instead. */
suspend fun load(auth: AuthApi, security: MutableState<SignInSecurity>, error: MutableState<String>) {
    // Only ServerException is caught, so any other failure, cancellation included, leaves this
    // function to its caller.
    try {
        security.value = auth.signInSecurity()
    } catch (e: ServerException) {
        // A refusal without a message still shows text, through the SOMETHING_WENT_WRONG fallback.
        error.value = e.message ?: SOMETHING_WENT_WRONG
    }
}

/**
 * Sign-in security of the signed-in account: whether a second step is required and why, the
 * authenticator app (set up from a QR code and a code, or removed), and the account's own email
 * (changed with the password and a code sent to the new address). A change the server only takes
 * after a fresh check asks to confirm it is you first. [onEmailChanged] runs once the email is
 * changed.
 */
@Composable
fun SignInSecurityDialog(onClose: () -> Unit, onEmailChanged: suspend () -> Unit) {
    // auth is also the LaunchedEffect key below, so a different injected instance would load the
    // security state again.
    val auth = koinInject<AuthApi>()
    val scope = rememberCoroutineScope()
    // Holds a default SignInSecurity until load replaces it, so the first frames show the default
    // values.
    val security = remember { mutableStateOf(SignInSecurity()) }
    // Picks which body the dialog shows; each task's buttons change it.
    val task = remember { mutableStateOf<SecurityTask>(SecurityTask.None) }
    // One code holder serves both the authenticator and the email code entries, and it is handed
    // to beginScan and sendEmailChange, which open those entries.
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val done = remember { mutableStateOf("") }
    // Guards run against overlapping calls and disables the action buttons meanwhile.
    val busy = remember { mutableStateOf(false) }
    // address and password outlive the Email task, so cancelling and choosing "Change your email"
    // again keeps what was typed.
    val address = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    // Runs once per auth instance when the dialog enters composition.
    LaunchedEffect(auth) { load(auth, security, error) }

    // Runs one step. A refusal that asks to confirm it is you shows that check first and then
    // comes back to the task on screen; any other refusal is shown as it is.
    fun run(action: suspend () -> Unit) {
        // busy is set before the coroutine starts, so a second tap made before the first call
        // finishes returns here instead of queueing.
        if (busy.value) return
        // Old messages are cleared first so a stale error or success line never sits beside the
        // new result.
        error.value = ""
        done.value = ""
        busy.value = true
        scope.launch {
            try {
                action()
            } catch (e: ServerException) {
                // The task on screen is kept as then, so the check leads back to it. For example,
                // a refusal during Remove gives Confirm(why, Remove). run itself does not retry
                // the refused action.
                if (needsConfirmation(e)) task.value = SecurityTask.Confirm(e.message ?: "", task.value)
                else error.value = e.message ?: SOMETHING_WENT_WRONG
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the general Exception catch, so a cancelled
                // scope is not shown as an error.
                throw e
            } catch (e: Exception) {
                error.value = SOMETHING_WENT_WRONG
            } finally {
                // Clears busy on every path, including cancellation, so the buttons come back
                // after any outcome.
                busy.value = false
            }
        }
    }

    AppDialog(onClose) {
        AppDialogFrame("Sign-in security") {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each recomposition reads the latest loaded state.
                val current = security.value
                Text("Signed in as ${current.username} (${current.email}).", style = MaterialTheme.typography.bodyMedium)
                Text(
                    when {
                        // Each reason reads as its lowercased source and then its name. A source
                        // "Group" with name "Admins" gives "group Admins", and an empty source
                        // gives just the name once trimmed.
                        current.reasons.isNotEmpty() -> "A second step at sign-in is required by " +
                            current.reasons.joinToString(", ") { "${it.source.lowercase()} ${it.name}".trim() } + "."
                        // Covers a required second step for which the server gave no reasons.
                        current.required -> "A second step at sign-in is required."
                        else -> "A second step at sign-in is not required, but you may set one up."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                when (val t = task.value) {
                    SecurityTask.None -> {
                        Text(
                            if (current.authenticator) "Your authenticator app gives the code at sign-in."
                            else "Without an authenticator app, the code is emailed to you.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The setup button appears only when the server reports authenticators
                            // as available.
                            if (current.authenticatorsAvailable) {
                                OutlinedButton({ run { beginScan(auth, code, task) } }, enabled = !busy.value) {
                                    Text(if (current.authenticator) "Use another authenticator app" else "Set up an authenticator app")
                                }
                            }
                            if (current.authenticator) {
                                // This only switches to the Remove prompt; the server is called
                                // from its Remove button.
                                OutlinedButton({ task.value = SecurityTask.Remove }, enabled = !busy.value) {
                                    Text("Remove the authenticator app")
                                }
                            }
                            // codeSentTo starts as null, which selects the address and password
                            // form below.
                            OutlinedButton({ task.value = SecurityTask.Email("", "", null) }, enabled = !busy.value) {
                                Text("Change your email")
                            }
                        }
                    }
                    is SecurityTask.Scan -> {
                        Text("Scan this code with your authenticator app, or type the key in it.")
                        // The secret is shown selectable beside the QR code for apps that take the
                        // key typed in.
                        QrCode(t.start.uri, "QR code for your authenticator app")
                        SelectionContainer { Text(t.start.secret, style = MaterialTheme.typography.bodyMedium) }
                        // Cancel returns to None without calling the server and leaves the code
                        // holder as it is.
                        CodeEntry(code, "Code from your app", busy.value, { task.value = SecurityTask.None }) {
                            run { finishScan(auth, code, task, done, security, error) }
                        }
                    }
                    SecurityTask.Remove -> {
                        Text("Remove your authenticator app? Codes will then be emailed to you.")
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button({ run { remove(auth, task, done, security, error) } }, enabled = !busy.value) { Text("Remove") }
                            TextButton({ task.value = SecurityTask.None }) { Text("Cancel") }
                        }
                    }
                    is SecurityTask.Email -> if (t.codeSentTo == null) {
                        OutlinedTextField(
                            address.value, { address.value = it }, Modifier.fillMaxWidth(),
                            label = { Text("New email address") }, singleLine = true,
                        )
                        PasswordField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Your password") })
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The password must be non-empty but may be blank, while the address
                            // must contain a non-space character.
                            Button(
                                { run { sendEmailChange(auth, address.value, password.value, code, task) } },
                                enabled = !busy.value && address.value.isNotBlank() && password.value.isNotEmpty(),
                            ) { Text("Send a code") }
                            TextButton({ task.value = SecurityTask.None }) { Text("Cancel") }
                        }
                    } else {
                        // Shows codeSentTo as given, with no added wording.
                        Text(t.codeSentTo)
                        CodeEntry(code, "Code from your email", busy.value, { task.value = SecurityTask.None }) {
                            run { finishEmail(auth, onEmailChanged, code, task, done, security, error) }
                        }
                    }
                    is SecurityTask.Confirm -> ConfirmItIsYou(
                        t.why,
                        onConfirmed = { task.value = t.then },
                        onCancel = { task.value = t.then },
                    )
                }
                // These sit below whichever task body is shown, and both can appear only if a step
                // sets both.
                if (error.value.isNotEmpty()) AuthAlert(error.value, AlertTone.ERROR)
                if (done.value.isNotEmpty()) AuthAlert(done.value, AlertTone.SUCCESS)
            }
            FlowRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.End) {
                // Done stays enabled even while a call is running.
                TextButton(onClose) { Text("Done") }
            }
        }
    }
}

/** A code field with its confirm and cancel buttons. */
@Composable
private fun CodeEntry(code: MutableState<String>, label: String, busy: Boolean, onCancel: () -> Unit, onConfirm: () -> Unit) {
    // Every edit passes through AccountChecks.codeInput before it is stored, so the field holds
    // only what that check returns.
    OutlinedTextField(
        code.value, { code.value = AccountChecks.codeInput(it) }, Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = true,
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Confirm needs a non-blank code and no running call, and onConfirm is expected to route
        // through run.
        Button(onConfirm, enabled = !busy && code.value.isNotBlank()) { Text("Confirm") }
        TextButton(onCancel) { Text("Cancel") }
    }
}
