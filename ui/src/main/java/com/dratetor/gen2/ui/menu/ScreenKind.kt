package com.dratetor.gen2.ui.menu

/** A composite screen's kind. */
enum class ScreenKind { FORM, DASHBOARD, SPHERE, SCOUT, DAYBOOK, ASSISTANT }
