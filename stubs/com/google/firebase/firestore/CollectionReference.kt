// Part of the small working replacement for Cloud Firestore (see FirebaseFirestore.kt).
package com.google.firebase.firestore

import kotlin.random.Random

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path, null) {

    /**
     * A new document with a generated id.
     */
    fun document(): DocumentReference {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return document((1..20).map { chars[Random.nextInt(chars.length)] }.joinToString(""))
    }

    fun document(documentPath: String): DocumentReference {
        return DocumentReference(firestore, "$path/$documentPath")
    }
}
