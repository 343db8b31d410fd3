// Part of the small working replacement for Cloud Firestore (see FirebaseFirestore.kt).
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
