/*
 * Shows a list of titled buttons, drawn by a ButtonDialogView, inside a BrawDialog. Tapping any
 * title and tapping the right-hand CANCEL button both end in performRhsClick. The chosen title's
 * index is left in buttonDialogView.pressedIndex, which is cleared each time the dialog is shown.
 */
package uk.co.welvavel.common

import android.app.Activity
import android.content.Context
import android.view.View

class ButtonDialog(theme:AppTheme, context: Context, activity: Activity, buttons: ArrayList<String>) : BrawDialog(theme, context, activity) {
    var buttonDialogView:ButtonDialogView = ButtonDialogView(theme, context, buttons)

    /**
     * The view calls this only after a finger is lifted on the same button it went down on, and
     * after pressedIndex has been set.
     */
    private val buttonClickedListener = View.OnClickListener {
        performRhsClick()
    }

    init {

        setCenterView(buttonDialogView)
        buttonDialogView.setOnClickListener(buttonClickedListener)
        rhsButtonText = "CANCEL"

    }

    override fun updateForState() {
        super.updateForState()
        buttonDialogView.applyTheme()
    }


    override fun showMe() {
        super.showMe()
        buttonDialogView.reset()
    }

}
