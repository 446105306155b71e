package com.dratetor.gen2.ui.scout

/**
 * A display column of the scout grid: its field [name], shown [label],
 * value [kind] and, for enum columns, the selectable [options].
 */
data class ScoutColumn(
    val name: String,
    val label: String,
    val kind: ScoutKind,
    val options: List<ScoutOption> = emptyList(),
)
