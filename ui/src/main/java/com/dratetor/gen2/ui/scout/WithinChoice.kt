package com.dratetor.gen2.ui.scout

/** Which kind of time frame the within phrase uses. */
enum class WithinChoice { LAST, NEXT, PERIOD }
