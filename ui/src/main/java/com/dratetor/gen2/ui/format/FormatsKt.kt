package com.dratetor.gen2.ui.format

import kotlin.time.Clock

/** The device's grouping and decimal separators, read once. */
internal val readerNumberSymbols: NumberSymbols by lazy { numberSymbols() }

/** A shift added to the system clock by [nowMillis]. */
internal var clockOffsetMillis: Long = 0L

/** Now in epoch milliseconds, shifted by [clockOffsetMillis]. */
internal fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds() + clockOffsetMillis

/**
 * Left-pads with zeros to width, so 7 becomes "07"; a wider value is never cut.
 */
internal fun pad(value: Int, width: Int = 2): String = value.toString().padStart(width, '0')

/** [pad] as written on the value: `7.pad()` is "07". */
@JvmName("padOf")
internal fun Int.pad(width: Int = 2): String = pad(this, width)
