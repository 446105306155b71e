package com.dratetor.gen2.ui.composite.lines

/**
 * An arithmetic expression tree. A leaf is a [Name] read or a [Literal]; [Negate] and
 * [Round] wrap one operand; [Binary] combines two.
 */
sealed interface Arithmetic {
    /** An operand: a field name as written. */
    data class Name(val name: String) : Arithmetic

    /** A decimal literal, kept as written so exact evaluation reads every digit. */
    data class Literal(val value: String) : Arithmetic

    /** The negation of [operand]. */
    data class Negate(val operand: Arithmetic) : Arithmetic

    /** A binary operator, `+` `-` `*`, one char. */
    data class Binary(val operator: Char, val left: Arithmetic, val right: Arithmetic) : Arithmetic

    /** Rounds [operand] by the [com.dratetor.gen2.ui.format.MoneyRule] the evaluation uses. */
    data class Round(val operand: Arithmetic) : Arithmetic
}
