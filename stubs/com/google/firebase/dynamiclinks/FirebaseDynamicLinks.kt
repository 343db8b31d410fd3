// A small working replacement for Firebase Dynamic Links (not served): short links kept for the
// whole process, each under a new random case-sensitive code, and resolved back to their long
// link. Each answer arrives later on the main thread, as a network service's does, never within
// the call. Only the members the app calls.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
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
        val data = intent.data ?: return answer { null }
        return getDynamicLink(data)
    }

    /**
     * The long link of a short link made here; fails for any other.
     */
    fun getDynamicLink(dynamicLinkUri: Uri): Task<PendingDynamicLinkData> {
        return answer {
            val link = synchronized(links) { links[dynamicLinkUri.toString()] }
                ?: throw IllegalArgumentException("Unknown dynamic link: $dynamicLinkUri")
            PendingDynamicLinkData(link)
        }
    }

    internal fun shorten(builder: DynamicLink.Builder): Task<ShortDynamicLink> {
        val link = builder.link
        val prefix = builder.domainUriPrefix
        return answer {
            if (link == null || prefix.isNullOrBlank()) {
                throw IllegalArgumentException("A dynamic link needs a link and a domainUriPrefix")
            }
            synchronized(links) {
                var shortLink: String
                do {
                    val code = (1..CODE_LENGTH).map { CODE_CHARACTERS[Random.nextInt(CODE_CHARACTERS.length)] }.joinToString("")
                    shortLink = "${prefix.trimEnd('/')}/$code"
                } while (links.containsKey(shortLink))
                links[shortLink] = link
                ShortDynamicLink(Uri.parse(shortLink), emptyList())
            }
        }
    }

    private fun <T> answer(result: () -> T?): Task<T> {
        val source = TaskCompletionSource<T>()
        Handler(Looper.getMainLooper()).post {
            try {
                source.setResult(result())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }
}
