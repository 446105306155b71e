package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.Tooltip

/**
 * Defaults to null, so fields rendered outside a provider get a null panel and glass.
 */
private val LocalPanel = compositionLocalOf<NodeSpec?> { null }
private val LocalGlass = compositionLocalOf<Glass?> { null }

@Composable
private fun NodeFields(
    form: Form,
    node: NodeSpec,
    disabled: Boolean,
    rowExists: Boolean,
) {
    val panel = LocalPanel.current
    val glass = LocalGlass.current
    val cells = mutableListOf<GridCell>()
    node.fields.forEachIndexed { i, field ->
        nodeFieldsGapsAt(node, cells, i)
        cells += GridCell(field.span) {
            CompositeFieldView(
                form = form,
                node = node,
                field = field,
                disabled = disabled,
                rowExists = rowExists,
                panel = panel,
                glass = glass,
            )
        }
    }
    // A final call with index fields.size adds any gaps that fall after the last field, which the
    // per-field loop never reaches.
    nodeFieldsGapsAt(node, cells, node.fields.size)
    // With no fields and no gaps, no grid is emitted at all.
    if (cells.isNotEmpty()) SpanGrid(cells) else Unit
}

@Composable
private fun GlassButton(node: NodeSpec, disabled: Boolean, onOpen: () -> Unit) {
    Tooltip(
        text = "Find, edit or create a ${node.entityLabel}",
    ) {
        IconButton(onClick = onOpen, enabled = !disabled) {
            // Above 1.1 font scale the icon grows to 22dp, otherwise 18dp.
            Icon(
                Icons.Default.Search,
                "Find/create ${node.entityLabel}",
                modifier = Modifier.size(if (LocalDensity.current.fontScale > 1.1f) 22.dp else 18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
