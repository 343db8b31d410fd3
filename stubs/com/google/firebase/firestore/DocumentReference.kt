// Part of the small working replacement for Cloud Firestore (see FirebaseFirestore.kt).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {

    val id: String
        get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference {
        return CollectionReference(firestore, "$path/$collectionPath")
    }

    fun get(): Task<DocumentSnapshot> {
        return Tasks.forResult(DocumentSnapshot(firestore.read(path)))
    }

    fun set(data: Map<String, Any?>): Task<Void> {
        firestore.write(path, data, false)
        return Tasks.forResult<Void>(null)
    }

    /**
     * Fails when the document does not exist.
     */
    fun update(data: Map<String, Any?>): Task<Void> {
        if (!firestore.write(path, data, true)) {
            return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $path"))
        }
        return Tasks.forResult<Void>(null)
    }

    /**
     * First delivers the current state (a snapshot that does not exist if there is no document),
     * then every write to it.
     */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        return firestore.watch(object : FirebaseFirestore.Watcher() {
            override fun start() {
                val snapshot = DocumentSnapshot(firestore.read(path))
                post { listener.onEvent(snapshot, null) }
            }

            override fun changed(path: String, fields: Map<String, Any?>) {
                if (path == this@DocumentReference.path) {
                    post { listener.onEvent(DocumentSnapshot(fields), null) }
                }
            }
        })
    }
}
