package com.dratetor.gen2.ui.document

/** A page's size in PDF points. */
data class PageSize(val width: Float, val height: Float)
