// Part of the small working replacement for Firebase Dynamic Links (see ../FirebaseDynamicLinks.kt):
// the process-wide instance on the served Firebase object and the link builders.
package com.google.firebase.dynamiclinks.ktx

import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks.instance

/**
 * Makes a short link for the link that init describes.
 */
@Suppress("UNUSED_PARAMETER")
fun FirebaseDynamicLinks.shortLinkAsync(suffix: Int, init: DynamicLink.Builder.() -> Unit): Task<ShortDynamicLink> {
    val builder = DynamicLink.Builder()
    builder.init()
    return shorten(builder)
}

fun DynamicLink.Builder.androidParameters(packageName: String, init: DynamicLink.AndroidParameters.Builder.() -> Unit) {
    androidParameters = DynamicLink.AndroidParameters.Builder(packageName).apply(init)
}

fun DynamicLink.Builder.iosParameters(bundleId: String, init: DynamicLink.IosParameters.Builder.() -> Unit) {
    iosParameters = DynamicLink.IosParameters.Builder(bundleId).apply(init)
}
