package com.dratetor.gen2.ui.crud

/** Horizontal alignment of a group's items within the cell's column. */
enum class Align { LEFT, CENTER, RIGHT }
