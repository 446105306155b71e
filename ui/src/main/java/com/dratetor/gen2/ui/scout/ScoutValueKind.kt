package com.dratetor.gen2.ui.scout

/** Editor family for a condition's value. */
enum class ScoutValueKind { TEXT, INTEGER, DECIMAL, BOOLEAN, DATE, DATETIME, ENUM, PERIOD }
