// Part of the small working replacement for Cloud Firestore (see FirebaseFirestore.kt).
package com.google.firebase.firestore

/**
 * Filters documents in memory from the shared store, and its snapshot listener is never passed an
 * error, unlike Firestore, whose listeners can be passed a FirebaseFirestoreException, for example
 * when permission is denied.
 */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val condition: ((Map<String, Any?>) -> Boolean)?,
) {

    fun whereGreaterThan(field: String, value: Any): Query {
        return Query(firestore, path) { fields -> matches(fields) && compare(fields[field], value) > 0 }
    }

    private fun matches(fields: Map<String, Any?>): Boolean = condition?.invoke(fields) ?: true

    /**
     * First delivers every matching document as ADDED, then each write that adds, changes or
     * removes a match.
     */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        return firestore.watch(object : FirebaseFirestore.Watcher() {
            private val matched = HashSet<String>()

            override fun start() {
                val changes = ArrayList<DocumentChange>()
                for ((docPath, fields) in firestore.documentsIn(path)) {
                    if (matches(fields)) {
                        matched.add(docPath)
                        changes.add(DocumentChange(DocumentChange.Type.ADDED, DocumentSnapshot(fields)))
                    }
                }
                val size = matched.size
                post { listener.onEvent(QuerySnapshot(size, changes), null) }
            }

            override fun changed(path: String, fields: Map<String, Any?>) {
                if (parentOf(path) != this@Query.path) return
                val type = when {
                    matches(fields) -> if (matched.add(path)) DocumentChange.Type.ADDED else DocumentChange.Type.MODIFIED
                    matched.remove(path) -> DocumentChange.Type.REMOVED
                    else -> return
                }
                val size = matched.size
                post { listener.onEvent(QuerySnapshot(size, listOf(DocumentChange(type, DocumentSnapshot(fields)))), null) }
            }
        })
    }

    private fun compare(stored: Any?, value: Any): Int {
        if (stored is Number && value is Number) {
            return stored.toDouble().compareTo(value.toDouble())
        }
        if (stored is Comparable<*> && stored.javaClass == value.javaClass) {
            @Suppress("UNCHECKED_CAST")
            return (stored as Comparable<Any>).compareTo(value)
        }
        // values of other types never match a range filter
        return Int.MIN_VALUE
    }
}
