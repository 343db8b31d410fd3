// Part of the small working replacement for Cloud Firestore (see ../FirebaseFirestore.kt):
// the process-wide store on the served Firebase object.
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.instance
