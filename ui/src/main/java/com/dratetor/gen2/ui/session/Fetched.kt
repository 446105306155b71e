package com.dratetor.gen2.ui.session

/** A fetched item: its name, type and bytes. */
class Fetched(val name: String, val type: String, val bytes: ByteArray)
