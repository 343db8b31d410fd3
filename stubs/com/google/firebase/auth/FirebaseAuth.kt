// A plain stand-in for Firebase Authentication (a sign-in service, not served and not rebuilt):
// anonymous sign-in gives the process one generated user id. Only the members the app calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    internal companion object {
        val instance = FirebaseAuth()
    }

    // the one user of this process, made on the first sign-in
    private var user: FirebaseUser? = null

    fun signInAnonymously(): Task<AuthResult> {
        val signedIn = synchronized(this) {
            user ?: FirebaseUser(UUID.randomUUID().toString().replace("-", "")).also { user = it }
        }
        return Tasks.forResult(AuthResult(signedIn))
    }
}
