package com.dratetor.gen2.ui.crud

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Window width breakpoints.
val smallWidth: Dp = 600.dp
val mediumWidth: Dp = 900.dp

/** The current window width in dp, taken from the window's container size. */
@Composable
fun windowWidth(): Dp {
    val windowInfo = LocalWindowInfo.current
    val density = LocalDensity.current

    // containerSize is in pixels, so dividing by density gives dp. For example, 1080 px at density
    // 3.0 is 360 dp, which is under SmallWidth.
    return with(density) {
        windowInfo.containerSize.width.toDp()
    }
}
