/*
 * Holds three double components as an immutable value visible only within this file.
 */
package com.dratetor.gen2.ui.sphere

private data class Hsl(val h: Double, val s: Double, val l: Double)
