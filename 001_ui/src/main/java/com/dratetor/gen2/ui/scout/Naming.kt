package com.dratetor.gen2.ui.scout

/** How the naming dialog is being used. */
private enum class Naming { SAVE, SAVE_AS, RENAME }
