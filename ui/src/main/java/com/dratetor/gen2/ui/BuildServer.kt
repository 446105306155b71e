package com.dratetor.gen2.ui

/**
 * The built-in server address. The value ends with "/" so paths can be appended to it.
 */
const val BUILD_SERVER = "https://ticktalk.example/"
