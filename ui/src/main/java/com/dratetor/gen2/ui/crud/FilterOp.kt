package com.dratetor.gen2.ui.crud

/** The comparison a filter applies — `EQ` is equality; `GTE`/`LTE` bound a range. */
enum class FilterOp { EQ, GTE, LTE }
