package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.serverUrl

/** The URL of the BOTL web client, built on the server base URL. */
fun webClientUrl(): String = serverUrl("botl/")
