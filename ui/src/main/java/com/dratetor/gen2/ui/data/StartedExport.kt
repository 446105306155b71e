package com.dratetor.gen2.ui.data

import kotlinx.serialization.Serializable

// The server's answer to a started export: the most rows it will take and how
// long the result is kept.
@Serializable
data class StartedExport(val pid: String = "", val maxRows: Int = 0, val retention: String = "")
