package com.dratetor.gen2.ui.scout

/** What a filter clause compares with. */
enum class Operator { EQ, NE, LT, LTE, GT, GTE, BETWEEN, IN, NOT_IN, CONTAINS, STARTS_WITH, ENDS_WITH, EMPTY, NOT_EMPTY, WITHIN }
