// Part of the plain stand-in for Firebase Authentication (see FirebaseAuth.kt).
package com.google.firebase.auth

class FirebaseUser internal constructor(val uid: String)
