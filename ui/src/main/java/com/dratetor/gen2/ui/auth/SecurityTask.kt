package com.dratetor.gen2.ui.auth

/**
 * State of the authenticator workflow currently in flight, if any.
 */
sealed interface SecurityTask {

    /** No ceremony in progress. */
    data object None : SecurityTask

    /** A scan started from [start]. */
    data class Scan(val start: AuthenticatorStart) : SecurityTask

    /**
     * Asks for confirmation, explained by [why], before going on to [then].
     */
    data class Confirm(val why: String, val then: SecurityTask) : SecurityTask

    /** Removal of an authenticator. */
    data object Remove : SecurityTask

    /**
     * Email entry: the address and password. [codeSentTo] is set once a code has
     * been sent.
     */
    data class Email(val address: String, val password: String, val codeSentTo: String?) : SecurityTask
}
