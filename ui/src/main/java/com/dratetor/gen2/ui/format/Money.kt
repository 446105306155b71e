package com.dratetor.gen2.ui.format

/** Two decimal places, rounding half up. */
val FALLBACK_RULE = MoneyRule(scale = 2, mode = RoundingMode.HALF_UP)

/**
 * A money string into the money type, without going through a float. Null, blank and
 * malformed text come back null. Throws [ArithmeticException] when the digits do not
 * fit in a `Long`.
 */
fun String?.toDecimal(): Decimal? {
    val trimmed = this?.trim().orEmpty()
    if (trimmed.isEmpty()) return null
    // Exponent notation is expanded exactly to plain digits rather than refused.
    val text = if (trimmed.any { it == 'e' || it == 'E' }) {
        trimmed.exponentToPlain() ?: return null
    } else {
        trimmed
    }
    val parts = DECIMAL_TEXT.matchEntire(text)?.destructured ?: return null
    val (sign, whole, fraction) = parts
    // A lone sign or point holds no digits.
    if (whole.isEmpty() && fraction.isEmpty()) return null
    // Leading zeros are dropped so only significant digits must fit a Long; "-1.50" gives units
    // -150 at scale 2.
    return whole.ifEmpty { "0" }
        .plus(fraction)
        .trimStart('0')
        .ifEmpty { "0" }
        .toLongOrNull()
        ?.times(if (sign == "-") -1 else 1)
        ?.let { Decimal(it, fraction.length) }
        ?: throw ArithmeticException("${this} has more digits than an amount holds")
}

/**
 * `1.5E-7` and the like into plain digits. Done on the digits: `scale - exponent` is
 * where the point ends up.
 */
private fun String.exponentToPlain(): String? {
    val mantissa = substringBefore('e').substringBefore('E')
    val exponent = substringAfter('e', substringAfter('E', "")).toIntOrNull() ?: return null
    val value = mantissa.toDecimal() ?: return null
    // 1.5E-7: scale 1 + 7 = 8, giving 0.00000015. 1.5E3: scale -2, so units become 1500 at scale
    // 0.
    val scale = value.scale - exponent
    return if (scale >= 0) {
        Decimal(value.units, scale).toPlain()
    } else {
        Decimal(value.units.multiplyExact(10L.pow(-scale)), 0).toPlain()
    }
}

private fun Decimal.align(other: Decimal): Triple<Long, Long, Int> {
    val scale = maxOf(scale, other.scale)
    return Triple(
        units.multiplyExact(10L.pow(scale - this.scale)),
        other.units.multiplyExact(10L.pow(scale - other.scale)),
        scale,
    )
}

// Exact arithmetic; overflow throws instead of wrapping.
operator fun Decimal.plus(other: Decimal): Decimal {
    // 1.5 plus 0.25 adds 150 and 25 at the larger scale, 2.
    val (a, b, s) = align(other)
    return Decimal(a.addExact(b), s)
}

operator fun Decimal.minus(other: Decimal): Decimal {
    val (a, b, s) = align(other)
    return Decimal(a.addExact(-b), s)
}

/**
 * Scales add and nothing is rounded: 1.5 times 0.25 is 375 at scale 3.
 */
operator fun Decimal.times(other: Decimal): Decimal =
    Decimal(units.multiplyExact(other.units), scale + other.scale)

operator fun Decimal.unaryMinus(): Decimal = Decimal(-units, scale)

/**
 * To the rule's scale, rounding a dropped half by the rule's mode.
 */
fun Decimal.round(rule: MoneyRule): Decimal {
    if (scale <= rule.scale) {
        // There is no rounding to do; only padding out to the scale asked for.
        return Decimal(units.multiplyExact(10L.pow(rule.scale - scale)), rule.scale)
    }
    val divisor = 10L.pow(scale - rule.scale)
    val negative = units < 0
    // Working on the magnitude makes a half round away from zero for either sign: -2.345 gives
    // -2.35 under HALF_UP.
    val magnitude = if (negative) -units else units
    var kept = magnitude / divisor
    val dropped = magnitude % divisor
    // Same as dropped exceeding half the divisor. 2.345 to scale 2: kept 234, dropped 5 of 10 is a
    // tie, so HALF_UP gives 2.35 and HALF_EVEN 2.34.
    val oneUp = dropped > divisor - dropped
    val tie = dropped == divisor - dropped
    if (oneUp || (tie && (rule.mode == RoundingMode.HALF_UP || kept % 2 == 1L))) kept += 1
    return Decimal(if (negative) -kept else kept, rule.scale)
}

/** Plain positional digits, never exponent notation. */
fun Decimal.toPlain(): String {
    val negative = units < 0
    // Padding to scale + 1 keeps a digit before the point: 5 at scale 3 gives 0.005.
    val digits = units.toString().removePrefix("-").padStart(scale + 1, '0')
    val whole = digits.substring(0, digits.length - scale)
    val fraction = if (scale == 0) "" else "." + digits.substring(digits.length - scale)
    return (if (negative) "-" else "") + whole + fraction
}

/**
 * Money out for reading: rounded half up to [scale] and grouped in threes with
 * [symbols]. A blank comes back blank; anything that does not parse comes back as
 * written.
 */
fun formatMoney(value: String?, scale: Int, symbols: NumberSymbols = readerNumberSymbols): String {
    if (value == null || value.isBlank()) return ""
    // Exceptions from parsing also return the text as written.
    val parsed = runCatching { value.toDecimal() }.getOrNull() ?: return value
    val rounded = parsed.round(MoneyRule(scale, RoundingMode.HALF_UP)).toPlain()

    val negative = rounded.startsWith('-')
    val unsigned = rounded.removePrefix("-")
    val whole = unsigned.substringBefore('.')
    val fraction = unsigned.substringAfter('.', missingDelimiterValue = "")
    // Grouped from the right: 1234567 with a comma gives 1,234,567.
    val grouped = whole.reversed().chunked(3).map { it.reversed() }.reversed().joinToString(symbols.group)
    val zero = whole.all { it == '0' } && fraction.all { it == '0' }
    return (if (negative && !zero) "-" else "") + grouped + if (fraction.isEmpty()) "" else symbols.decimal + fraction
}

private val DECIMAL_TEXT = Regex("""^([+-]?)(\d*)(?:\.(\d*))?$""")

private fun Long.pow(exponent: Int): Long {
    require(exponent in 0..18) { "10^$exponent is past what an amount holds" }
    var result = 1L
    repeat(exponent) { result *= 10 }
    return result
}

private fun Long.addExact(other: Long): Long {
    val sum = this + other
    if ((this xor sum) and (other xor sum) < 0) {
        throw ArithmeticException("$this + $other is past what an amount holds")
    }
    return sum
}

private fun Long.multiplyExact(other: Long): Long {
    if (this == 0L || other == 0L) return 0L
    val product = this * other
    if (product / other != this || (this == -1L && other == Long.MIN_VALUE) || (other == -1L && this == Long.MIN_VALUE)) {
        throw ArithmeticException("$this × $other is past what an amount holds")
    }
    return product
}
