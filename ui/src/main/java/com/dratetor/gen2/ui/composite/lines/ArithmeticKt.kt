@file:JvmName("ArithmeticKt")

package com.dratetor.gen2.ui.composite.lines

import com.dratetor.gen2.ui.format.Decimal
import com.dratetor.gen2.ui.format.FALLBACK_RULE
import com.dratetor.gen2.ui.format.MoneyRule
import com.dratetor.gen2.ui.format.minus
import com.dratetor.gen2.ui.format.plus
import com.dratetor.gen2.ui.format.round
import com.dratetor.gen2.ui.format.times
import com.dratetor.gen2.ui.format.toDecimal
import com.dratetor.gen2.ui.format.unaryMinus

/**
 * Evaluates [expression] exactly, reading each [Arithmetic.Name] through [read]. Any
 * operator other than `+` and `-` multiplies.
 */
fun evaluateExact(expression: Arithmetic, read: (String) -> String, rule: MoneyRule = FALLBACK_RULE): Decimal =
    when (expression) {
        is Arithmetic.Name -> readDecimal(read(expression.name))
        is Arithmetic.Literal -> readDecimal(expression.value)
        is Arithmetic.Negate -> -evaluateExact(expression.operand, read, rule)
        is Arithmetic.Round -> evaluateExact(expression.operand, read, rule).round(rule)
        is Arithmetic.Binary -> {
            // Left is evaluated before right, matching the left-to-right order namesOf reports, so
            // read sees the names in that same sequence. The same rule is passed down, so a Round
            // nested on either side rounds by it.
            val a = evaluateExact(expression.left, read, rule)
            // Both operands are evaluated before the operator is looked at, whatever the operator
            // is.
            val b = evaluateExact(expression.right, read, rule)
            // Any char other than `+` and `-` multiplies, so Binary('x', 2, 3) yields 6.
            when (expression.operator) {
                '+' -> a + b
                '-' -> a - b
                else -> a * b
            }
        }
    }

/** A field's value as a [Decimal]; unparseable text contributes zero, like a blank. */
private fun readDecimal(text: String): Decimal = runCatching { text.toDecimal() }.getOrNull() ?: Decimal.ZERO

/** Every field name an expression reads, left to right, repeats included. */
fun namesOf(expression: Arithmetic): List<String> = when (expression) {
    is Arithmetic.Name -> listOf(expression.name)
    is Arithmetic.Literal -> emptyList()
    is Arithmetic.Negate -> namesOf(expression.operand)
    is Arithmetic.Round -> namesOf(expression.operand)
    is Arithmetic.Binary -> namesOf(expression.left) + namesOf(expression.right)
}

/**
 * True when no operand the expression reads carries a value (each is null or empty). A
 * literal-only expression reads nothing and so counts as blank.
 */
fun isBlankFor(expression: Arithmetic, read: (String) -> String?): Boolean =
    namesOf(expression).all { read(it).isNullOrEmpty() }
