package com.dratetor.gen2.ui.format

import java.text.DecimalFormatSymbols

/** This device's own grouping and decimal separators, read from the platform's locale data. */
internal fun numberSymbols(): NumberSymbols {
    // Uses the default locale when first called; readerNumberSymbols keeps that result.
    val symbols = DecimalFormatSymbols.getInstance()
    return NumberSymbols(symbols.groupingSeparator.toString(), symbols.decimalSeparator.toString())
}
