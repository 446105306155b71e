package com.dratetor.gen2.ui.crud

/** Which form control a field renders. */
enum class Control { TEXT, TEXTAREA, PASSWORD, INTEGER, DECIMAL, CHECKBOX, DATE, DATETIME, CHOICE, REFERENCE }
