package com.dratetor.gen2.ui.data

import kotlinx.serialization.Serializable

// The server's answer to a started import: the rows it took and how long the
// outcome is kept.
@Serializable
data class StartedImport(val pid: String = "", val rows: Int = 0, val retention: String = "")
