/*
 * One line segment between two neighbouring dots, with the boxes it borders and a readable label.
 */
package com.dratetor.gen2.ui.lock

data class DotsEdge(
    val ax: Int,
    val ay: Int,
    val bx: Int,
    val by: Int,
    val boxes: List<Int>,
    val label: String,
)
