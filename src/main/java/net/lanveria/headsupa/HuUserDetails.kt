/*
 * Holds a user's creation timestamp and platform and debug strings, with a key check for Firestore
 * snapshots and a map for writing the three fields.
 */
package net.lanveria.headsupa

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import java.util.Locale

data class HuUserDetails (
    var created: Timestamp? = null,
    var platform: String = "",
    var debug: String = ""
) {
    /**
     * Locale.ROOT keeps the output the same whatever the device locale is.
     */
    override fun toString(): String {
        var value = "created:%s, platform:%s, debug:%s)"
        val dateString = (created?.toString()) ?: "null"
        value = String.format(Locale.ROOT, value, dateString, platform, debug)
        return "HuUserDetails(${value}"
    }

    companion object {
        /**
         * Only the created key must exist, since platform and debug are optional. A snapshot
         * without data fails the check.
         */
        internal fun hasRequiredKeys(snapshot: DocumentSnapshot): Boolean {
            val fields = snapshot.data ?: return false
            if (!fields.containsKey("created")) { return false }
            return true
        }
    }

    fun toMap(): HashMap<String, Any?> {
        val userData = HashMap<String, Any?>()
        userData["created"] = this.created
        userData["debug"] = this.debug
        userData["platform"] = this.platform
        return userData
    }
}
