// Part of the plain stand-in for Firebase Authentication (see ../FirebaseAuth.kt): the
// process-wide instance on the served Firebase object.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.instance
