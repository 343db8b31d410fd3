// A small working replacement for Firebase Dynamic Links (not served): short links kept for the
// whole process, each under a new random case-sensitive code, and resolved back to their long
// link. Only the members the app calls.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlin.random.Random

class FirebaseDynamicLinks private constructor() {

    internal companion object {
        val instance = FirebaseDynamicLinks()
        private const val CODE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private const val CODE_LENGTH = 6
    }

    // long link of each short link made here
    private val links = HashMap<String, Uri>()

    /**
     * The link the intent was opened with; no link (a null result) when it has no data.
     */
    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData> {
        val data = intent.data ?: return Tasks.forResult<PendingDynamicLinkData>(null)
        return getDynamicLink(data)
    }

    /**
     * The long link of a short link made here; fails for any other.
     */
    fun getDynamicLink(dynamicLinkUri: Uri): Task<PendingDynamicLinkData> {
        val link = synchronized(links) { links[dynamicLinkUri.toString()] }
            ?: return Tasks.forException(IllegalArgumentException("Unknown dynamic link: $dynamicLinkUri"))
        return Tasks.forResult(PendingDynamicLinkData(link))
    }

    internal fun shorten(builder: DynamicLink.Builder): Task<ShortDynamicLink> {
        val link = builder.link
        val prefix = builder.domainUriPrefix
        if (link == null || prefix.isNullOrBlank()) {
            return Tasks.forException(IllegalArgumentException("A dynamic link needs a link and a domainUriPrefix"))
        }
        synchronized(links) {
            var shortLink: String
            do {
                val code = (1..CODE_LENGTH).map { CODE_CHARACTERS[Random.nextInt(CODE_CHARACTERS.length)] }.joinToString("")
                shortLink = "${prefix.trimEnd('/')}/$code"
            } while (links.containsKey(shortLink))
            links[shortLink] = link
            return Tasks.forResult(ShortDynamicLink(Uri.parse(shortLink), emptyList()))
        }
    }
}
