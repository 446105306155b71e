/*
 * Indexes the given specs by name once, so each lookup is a single map read.
 */
package com.dratetor.gen2.ui.composite

class CompositeRegistry(val specs: List<CompositeSpec>) {
    /**
     * When two specs share a name, the later one in the list wins.
     */
    private val byName = specs.associateBy { it.name }
    fun find(name: String): CompositeSpec? = byName[name]
}
