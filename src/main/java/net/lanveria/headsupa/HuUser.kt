/*
 * Pairs a signed-in FirebaseUser with its HuUserDetails. Either may be null, and uid falls back to
 * an empty string when no user is set.
 */
package net.lanveria.headsupa

import com.google.firebase.auth.FirebaseUser

class HuUser {

    internal var user: FirebaseUser? = null
    internal var details: HuUserDetails? = null

    internal fun uid() : String {
        return this.user?.uid ?: ""
    }

    /**
     * With neither field set, this gives user(null),HuUserDetails(null).
     */
    override fun toString(): String {
        var value = "user("
        value += when (this.user) {
            null -> "null)"
            else -> String.format("uid:%s)", this.uid())
        }
        value += when (this.details) {
            null -> ",HuUserDetails(null)"
            else -> "," + this.details.toString()
        }
        return value
    }
}
