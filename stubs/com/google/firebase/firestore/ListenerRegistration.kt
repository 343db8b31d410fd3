// Part of the small working replacement for Cloud Firestore (see FirebaseFirestore.kt).
package com.google.firebase.firestore

fun interface ListenerRegistration {
    /**
     * Stops the listener: nothing more is delivered to it.
     */
    fun remove()
}
