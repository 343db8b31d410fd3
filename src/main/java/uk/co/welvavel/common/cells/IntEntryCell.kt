/*
 * The integer counterpart of the float entry cell. A tap opens an IntEntryDialog preloaded with
 * the title, value and bounds. The right-hand button commits the dialog's value, redraws and
 * notifies the listener. Editing is wired in initialize and wired again after resetToDefaults.
 */
package uk.co.welvavel.common.cells

import android.app.Activity
import android.content.Context
import android.view.View

import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.BrawDialog
import uk.co.welvavel.common.IntEntryDialog

open class IntEntryCell : LabelAndLabelCell {

    var value = 0
    var minValue = 0
    var maxValue = 100

    var mOnValueChangedListener: OnValueChangedListener? = null

    /**
     * Built in the constructor from the theme, context and Activity.
     */
    var editDialog: IntEntryDialog
    /**
     * Fields are read at tap time, so bounds or a value set after construction reach the next
     * edit.
     */
    private val showEditorDialog = View.OnClickListener {
        editDialog.titleText = title
        editDialog.singleButton = false
        editDialog.value = value
        editDialog.minValue = minValue
        editDialog.maxValue = maxValue

        editDialog.showMe(object : BrawDialog.CompletionFunctor {
            override fun onComplete(button: BrawDialog.ButtonChoice) {
                // Cancelling or choosing the other button leaves value unchanged and skips the
                // listener.
                if (button == BrawDialog.ButtonChoice.rhs) {
                    value = editDialog.value
                    updateFromData()
                    mOnValueChangedListener?.onValueChanged(value)
                }
            }
        })
    }


    constructor(theme: AppTheme, context: Context, activity: Activity) : super(theme, context) {
        editDialog = IntEntryDialog(theme, context, activity)
    }


    override fun initialize() {
        super.initialize()

        setOnClickListener(showEditorDialog)

        setThemeColors()
    }

    /**
     * Only requests a redraw and leaves valueText unchanged.
     */
    fun updateFromData() {
        invalidate()
    }

    fun setOnValueChangedListener(listener: OnValueChangedListener) {
        mOnValueChangedListener = listener
    }

    fun removeOnValueChagnedListener() {
        mOnValueChangedListener = null
    }

    /**
     * Reattaches the editor after the superclass reset.
     */
    override fun resetToDefaults() {
        super.resetToDefaults()

        setOnClickListener(showEditorDialog)
    }

    interface OnValueChangedListener {
        fun onValueChanged(newValue: Int)
    }


    companion object {
        const val adapterViewTypeId = 700
    }
}
