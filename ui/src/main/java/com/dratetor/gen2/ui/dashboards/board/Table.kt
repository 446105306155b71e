package com.dratetor.gen2.ui.dashboards.board

/** Column names + rows (each row parallels [columns]). */
data class Table(val columns: List<String>, val rows: List<List<Any?>>)
