package com.dratetor.gen2.ui.update

import com.dratetor.gen2.ui.serverUrl

/**
 * Everything the UI needs to render update information: what is
 * installed, what is offered, and whether it gates the app or merely suggests.
 */
data class UpdateState(
    val current: String? = null,
    val installer: String? = null,
    val available: String? = null,
    val required: Boolean = false,
    val minimum: String? = null,
) {
    /**
     * Null when the installer is unknown, so no download link is built without one.
     */
    val download: String? get() = installer?.let { serverUrl("downloads/$it") }
}
