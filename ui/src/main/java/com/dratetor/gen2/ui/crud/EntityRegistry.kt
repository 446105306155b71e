package com.dratetor.gen2.ui.crud

/**
 * Every entity the app knows, keyed by name for look-up.
 */
class EntityRegistry(
    val specs: List<EntitySpec>,
    val names: EntityNames = EntityNames(),
) {
    /**
     * If two specs share a name, the later one wins the look-up.
     */
    private val byName = specs.associateBy { it.name }
    fun find(name: String): EntitySpec? = byName[name]
}
