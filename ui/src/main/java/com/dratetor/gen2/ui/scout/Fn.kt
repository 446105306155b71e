/*
 * Five SQL-style aggregate functions: count, sum, average, minimum and maximum.
 */
package com.dratetor.gen2.ui.scout

enum class Fn { COUNT, SUM, AVG, MIN, MAX }
