// Part of the small working replacement for Firebase Dynamic Links (see FirebaseDynamicLinks.kt).
package com.google.firebase.dynamiclinks

import android.net.Uri

class PendingDynamicLinkData internal constructor(val link: Uri?)
