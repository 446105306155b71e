/*
 * The four ways a series can be drawn: bars, line, dashed line or area.
 */
package com.dratetor.gen2.ui.dashboards.board

enum class Mark { BARS, LINE, DASHED, AREA }
