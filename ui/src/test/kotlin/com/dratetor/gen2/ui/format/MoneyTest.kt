/*
 * Checks the decimal type used for money: exact sums, rounding under a MoneyRule, plain output,
 * parse failures and grouped formatting.
 */
package com.dratetor.gen2.ui.format

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MoneyTest {
    @Test
    fun arithmeticIsExactAndRoundsByRule() {
        val sum = "0.1".toDecimal()!! + "0.2".toDecimal()!!
        assertEquals("0.3", sum.toPlain())
        assertEquals("2.35", "2.345".toDecimal()!!.round(MoneyRule(2, RoundingMode.HALF_UP)).toPlain())
        // HALF_EVEN rounds the tie to the even digit, giving 4 where HALF_UP gives 5.
        assertEquals("2.34", "2.345".toDecimal()!!.round(MoneyRule(2, RoundingMode.HALF_EVEN)).toPlain())
        assertEquals("-2.35", "-2.345".toDecimal()!!.round(FALLBACK_RULE).toPlain())
        assertEquals("0.00000015", "1.5E-7".toDecimal()!!.toPlain())
        assertNull("1.2.3".toDecimal())
        // Too many digits throw, unlike a malformed number, which gives null.
        assertThrows<ArithmeticException> { "99999999999999999999".toDecimal() }
        assertEquals("-1,234,567.90", formatMoney("-1234567.895", 2, NumberSymbols(",", ".")))
        // A negative amount that rounds to zero loses its sign.
        assertEquals("0.00", formatMoney("-0.001", 2, NumberSymbols(",", ".")))
        assertEquals("abc", formatMoney("abc", 2))
    }
}
