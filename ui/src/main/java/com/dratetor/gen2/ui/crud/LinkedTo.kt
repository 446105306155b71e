package com.dratetor.gen2.ui.crud

/** A field and the pid of the record it links to. */
data class LinkedTo(val field: String, val pid: String)
