/*
 * Declares Here, an enum with exactly two constants, ROW and NEW, in that order.
 */
package com.dratetor.gen2.ui.flow

enum class Here { ROW, NEW }
