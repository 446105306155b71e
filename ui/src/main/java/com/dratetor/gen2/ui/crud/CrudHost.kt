package com.dratetor.gen2.ui.crud

/**
 * Host callbacks the CRUD UI can't provide itself — navigation and permission
 * checks. [canOpen]/[canCreate] report whether an entity can be opened / created;
 * [openRow] opens a record given its entity name and object id.
 */
class CrudHost(
    val canOpen: (entityName: String) -> Boolean,
    val openRow: (entityName: String, objectId: String) -> Unit,
    val canCreate: (EntitySpec) -> Boolean,
)
