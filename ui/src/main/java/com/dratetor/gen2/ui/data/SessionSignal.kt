package com.dratetor.gen2.ui.data

/** Signals the server endpoints raise on the session flow, fanned in by a shared plugin. */
enum class SessionSignal { ENDED, LOCKED, UPDATE_REQUIRED }
