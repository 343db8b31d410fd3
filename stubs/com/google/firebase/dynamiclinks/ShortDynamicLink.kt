// Part of the small working replacement for Firebase Dynamic Links (see FirebaseDynamicLinks.kt).
package com.google.firebase.dynamiclinks

import android.net.Uri

class ShortDynamicLink internal constructor(val shortLink: Uri?, val warnings: List<Warning>) {

    class Warning(val message: String?)

    object Suffix {
        const val SHORT = 2
    }
}
