// Part of the small working replacement for Cloud Firestore (see FirebaseFirestore.kt).
package com.google.firebase.firestore

class FirebaseFirestoreException(message: String) : Exception(message)
