// Part of the plain stand-in for Firebase Authentication (see FirebaseAuth.kt).
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
