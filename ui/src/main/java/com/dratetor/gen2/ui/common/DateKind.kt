package com.dratetor.gen2.ui.common

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Date-picker flavor — each carries its placeholder format and the width its
 *  calendar-icon slot needs. */
enum class DateKind(val hint: String, val iconRoom: Dp) {
    /**
     * Width grows with hint length: TIME least, DATETIME most.
     */
    DATE("yyyy-mm-dd", 156.dp),
    DATETIME("yyyy-mm-dd hh:mm", 204.dp),
    TIME("hh:mm", 112.dp),
}
