// Part of the small working replacement for Firebase Dynamic Links (see FirebaseDynamicLinks.kt):
// what a new link is made of.
package com.google.firebase.dynamiclinks

import android.net.Uri

class DynamicLink private constructor() {

    class Builder internal constructor() {
        // the long link the short one resolves to
        var link: Uri? = null
        var domainUriPrefix: String? = null
        // the apps that open the link
        internal var androidParameters: AndroidParameters.Builder? = null
        internal var iosParameters: IosParameters.Builder? = null
    }

    class AndroidParameters private constructor() {
        class Builder(val packageName: String)
    }

    class IosParameters private constructor() {
        class Builder(val bundleId: String) {
            var appStoreId: String? = null
        }
    }
}
