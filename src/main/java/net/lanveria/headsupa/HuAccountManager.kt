/*
 * Holds one HuUser that fills in over two asynchronous steps: an anonymous sign-in started in
 * init, then a read of the user's document. signedIn turns true once sign-in yields a user.
 * currentUser returns the same object throughout, so its user and details may still be unset when
 * read. A document lacking the required keys is replaced by fresh details.
 */
package net.lanveria.headsupa

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.Timestamp
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

// Signs this app in anonymously on creation and keeps the user's document users/{uid}.
class HuAccountManager {

    companion object {
        private const val TAG = "HuAccountMgr"
    }

    private val mUser = HuUser()
    private val mSignedIn = MutableLiveData(false)
    val signedIn: LiveData<Boolean> = mSignedIn

    init {
        // success and failure arrive on the main thread
        Firebase.auth.signInAnonymously()
            .addOnSuccessListener { result ->
                mUser.user = result.user
                Log.d(TAG, "Signed in: $mUser")
                // Set from the success callback on the main thread, where the direct value setter
                // is allowed; a failed sign-in leaves it false.
                mSignedIn.value = result.user != null
                loadDetails()
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "Anonymous sign in failed", e)
            }
    }

    fun currentUser(): HuUser {
        return mUser
    }

    // read the user's details, creating them when there are none usable
    private fun loadDetails() {
        // A blank uid means no signed-in user, so nothing is read and details stay unset.
        val uid = mUser.uid()
        if (uid.isBlank()) {
            return
        }
        val userRef = Firebase.firestore.collection("users").document(uid)
        userRef.get()
            .addOnSuccessListener { snapshot ->
                if (HuUserDetails.hasRequiredKeys(snapshot)) {
                    mUser.details = snapshot.toObject(HuUserDetails::class.java)
                    Log.d(TAG, "Loaded user details: $mUser")
                } else {
                    val details = HuUserDetails(platform = "Android", debug = BuildConfig.DEBUG.toString())
                    val userData = details.toMap()
                    // The server fills in created; set returns no document, so the local copy
                    // takes the device clock once the write succeeds.
                    userData["created"] = FieldValue.serverTimestamp()
                    userRef.set(userData)
                        .addOnSuccessListener {
                            details.created = Timestamp.now()
                            mUser.details = details
                            Log.d(TAG, "Created user details: $mUser")
                        }
                        .addOnFailureListener { e ->
                            Log.w(TAG, "Unable to create user details for $uid", e)
                        }
                }
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "Unable to read user details for $uid", e)
            }
    }
}
