/*
 * Five calendar bucket sizes, from finest to coarsest, for optional grouping.
 */
package com.dratetor.gen2.ui.scout

enum class Bucket { DAY, WEEK, MONTH, QUARTER, YEAR }
