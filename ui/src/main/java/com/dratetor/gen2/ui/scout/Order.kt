package com.dratetor.gen2.ui.scout

/**
 * One order step: a field sort ([path]), a datetime bucket sort ([bucket]) or a measure sort ([fn]),
 * with [direction] always present.
 */
data class Order(val path: String? = null, val bucket: Bucket? = null, val fn: Fn? = null, val direction: Direction)
