/*
 * Enumerates the five grant kinds that GrantGroup collects into sets.
 */
package com.dratetor.gen2.ui.components

enum class GrantKind { COMPOSITE, DASHBOARD, TABLE, LINK, CHECKPOINT }
