package com.dratetor.gen2.ui.composite

/** How a composite's rows appear. */
enum class RowView { DIALOG, SCREEN }
