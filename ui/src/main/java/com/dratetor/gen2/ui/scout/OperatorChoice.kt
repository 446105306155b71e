package com.dratetor.gen2.ui.scout

/**
 * One filter-operator choice: its machine [key], its human [label], the [op] it maps to, the [within]
 * unit when this is an "Is within …" choice (null otherwise), and an optional [value].
 */
data class OperatorChoice(val key: String, val label: String, val op: Operator, val within: WithinChoice? = null, val value: String? = null)
