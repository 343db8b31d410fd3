// Part of the small working replacement for Cloud Firestore (see FirebaseFirestore.kt).
package com.google.firebase.firestore

/**
 * A value the store fills in on write: the only kind used is the server timestamp.
 */
class FieldValue private constructor() {
    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = FieldValue()
    }
}
