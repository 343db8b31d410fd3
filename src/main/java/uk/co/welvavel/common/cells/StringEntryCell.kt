/*
 * A label cell that edits a string value. Tapping it opens a TextEntryDialog filled with the
 * cell's title, secure flag and current value. When the right-hand button closes the dialog, the
 * cell copies the entered text into value, redraws, and tells the optional listener. The tap
 * handler is attached in initialize and again in resetToDefaults.
 */
package uk.co.welvavel.common.cells

import android.app.Activity
import android.content.Context
import android.view.View
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.BrawDialog
import uk.co.welvavel.common.TextEntryDialog

open class StringEntryCell (theme: AppTheme,context: Context,activity: Activity) : LabelAndLabelCell(theme,context) {
    var value = ""
    var secure = false
    /**
     * One dialog per cell, reused on every tap.
     */
    var editDialog = TextEntryDialog(theme, context, activity)
    var mOnValueChangedListener: StringEntryCell.OnValueChangedListener? = null

    companion object {
        const val adapterViewTypeId = 900
    }

     override fun initialize() {
        super.initialize()

        setOnClickListener(showEditorDialog)
        setThemeColors()
    }
    fun updateFromData() {
        // This only invalidates; the redraw picks up value.
        invalidate()
    }

    fun setOnValueChangedListener(listener: StringEntryCell.OnValueChangedListener) {
        mOnValueChangedListener = listener
    }

    fun removeOnValueChagnedListener() {
        mOnValueChangedListener = null
    }

    override fun resetToDefaults() {
        super.resetToDefaults()

        // The handler is set again after the base reset, so a reset cell still opens the editor.
        setOnClickListener(showEditorDialog)
    }

    interface OnValueChangedListener {
        fun onValueChanged(newValue: String)
    }

    private val showEditorDialog = OnClickListener { v: View? ->
        editDialog.titleText = title
        editDialog.singleButton = false
        editDialog.secure = secure
        editDialog.value = value
        editDialog.showMe(object : BrawDialog.CompletionFunctor {
            override fun onComplete(button: BrawDialog.ButtonChoice) {
                // Only the right-hand button commits. Any other choice keeps the old value and
                // skips the callback.
                if (button == BrawDialog.ButtonChoice.rhs) {
                    value = editDialog.value
                    updateFromData()
                    if (mOnValueChangedListener != null) {
                        mOnValueChangedListener!!.onValueChanged(value)
                    }
                }
            }
        })
    }

}
