package com.dratetor.gen2.ui.crud

/** A piece of text together with its alignment. */
data class Segment(val align: Align, val text: String)
