package com.dratetor.gen2.ui.format

/** The scale amounts are kept at and how a dropped half rounds. */
data class MoneyRule(val scale: Int, val mode: RoundingMode)
