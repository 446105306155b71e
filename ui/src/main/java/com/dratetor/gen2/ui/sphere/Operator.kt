/*
 * Five comparison operators, each paired with its symbol as label.
 */
package com.dratetor.gen2.ui.sphere

enum class Operator(val label: String) {
    EQ("="), LT("<"), LTE("≤"), GT(">"), GTE("≥"),
}
