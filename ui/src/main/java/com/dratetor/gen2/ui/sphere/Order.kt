package com.dratetor.gen2.ui.sphere

/** Порядок сортировки. */
internal enum class Order { LINKS, AZ, ZA }
