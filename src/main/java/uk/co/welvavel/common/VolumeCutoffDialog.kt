/*
 * Builds a dialog titled "SET VOLUME CUTOFF" whose centre content is a VolumeCutoffView sharing
 * its theme and context.
 */
package uk.co.welvavel.common

import android.app.Activity
import android.content.Context

class VolumeCutoffDialog(theme: AppTheme, context: Context, activity: Activity) : BrawDialog(theme, context, activity) {
    lateinit var cutoffView : VolumeCutoffView

    init {
        titleText = "SET VOLUME CUTOFF"

        cutoffView = VolumeCutoffView(theme, context)

        setCenterView(cutoffView)
    }

}
