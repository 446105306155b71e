package com.dratetor.gen2.ui.scout

/** A `GROUP BY` entry: a path, plus an optional calendar bucket. */
data class Group(val path: String, val bucket: Bucket? = null)
