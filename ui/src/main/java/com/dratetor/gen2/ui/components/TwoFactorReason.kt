package com.dratetor.gen2.ui.components

/**
 * Source and name of a two-factor step-up reason.
 */
data class TwoFactorReason(val source: String, val name: String)
