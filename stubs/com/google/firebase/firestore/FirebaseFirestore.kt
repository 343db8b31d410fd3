// A small working replacement for Cloud Firestore (not served): an in-process document store
// shared by the whole process. Documents live under their full path, writes apply at once and
// snapshot listeners hear them on the main thread. Only the members the app calls.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.firebase.Timestamp

class FirebaseFirestore private constructor() {

    internal companion object {
        val instance = FirebaseFirestore()
    }

    // fields of each document, by its full path ("users/u1/devices/d1")
    private val documents = HashMap<String, Map<String, Any?>>()
    private val watchers = ArrayList<Watcher>()

    fun collection(collectionPath: String): CollectionReference {
        return CollectionReference(this, collectionPath)
    }

    internal fun read(path: String): Map<String, Any?>? {
        synchronized(this) { return documents[path] }
    }

    internal fun documentsIn(collectionPath: String): Map<String, Map<String, Any?>> {
        synchronized(this) { return documents.filterKeys { parentOf(it) == collectionPath } }
    }

    /**
     * Writes the fields, replacing the document or, with merge, into the existing one (false when
     * there is none). Server timestamps take the time of the write.
     */
    internal fun write(path: String, fields: Map<String, Any?>, merge: Boolean): Boolean {
        synchronized(this) {
            val old = documents[path]
            if (merge && old == null) {
                return false
            }
            val stored = HashMap<String, Any?>(if (merge) old else emptyMap())
            for ((key, value) in fields) {
                stored[key] = if (value is FieldValue) Timestamp.now() else value
            }
            documents[path] = stored
            for (watcher in watchers) {
                watcher.changed(path, stored)
            }
        }
        return true
    }

    internal fun watch(watcher: Watcher): ListenerRegistration {
        synchronized(this) {
            watchers.add(watcher)
            watcher.start()
        }
        return ListenerRegistration {
            synchronized(this) { watchers.remove(watcher) }
            watcher.active = false
        }
    }

    /**
     * A snapshot listener: start() delivers the current state, changed() each later write.
     */
    internal abstract class Watcher {
        @Volatile var active = true

        abstract fun start()
        abstract fun changed(path: String, fields: Map<String, Any?>)

        fun post(delivery: () -> Unit) {
            Handler(Looper.getMainLooper()).post {
                if (active) delivery()
            }
        }
    }
}

internal fun parentOf(path: String): String = path.substringBeforeLast('/', "")
