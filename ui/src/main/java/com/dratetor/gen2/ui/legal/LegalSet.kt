package com.dratetor.gen2.ui.legal

/**
 * A set of legal documents: a version and effective date, the contact email,
 * the groups, and the documents themselves.
 */
data class LegalSet(
    val version: String,
    val date: String,
    val email: String,
    val groups: List<String>,
    val documents: List<LegalDocument>,
) {
    /** The document with this id, or null. */
    fun find(id: String?): LegalDocument? = documents.firstOrNull { it.id == id }

    /** The document to show for [id]: itself when present, else the first. */
    fun shown(id: String?): LegalDocument = find(id) ?: documents.first()

    /** The documents in one group, in file order. */
    fun inGroup(group: String): List<LegalDocument> = documents.filter { it.group == group }
}
