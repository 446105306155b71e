package com.dratetor.gen2.ui.platform

/** A file picked by the user: its name and its full bytes. */
class PickedFile(val name: String, val bytes: ByteArray)
