package com.dratetor.gen2.ui

/**
 * The build's semantic version (major.minor.patch).
 */
const val BUILD_VERSION = "0.1.0"
