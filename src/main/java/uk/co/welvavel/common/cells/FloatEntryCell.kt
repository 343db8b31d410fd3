/*
 * A label-and-value cell that edits a Float through a FloatEntryDialog. Tapping copies the title,
 * current value and bounds into the dialog. Confirming with the right-hand button writes the
 * result back, reformats valueText and notifies the listener. The click listener is attached in
 * initialize and again after resetToDefaults, so the cell stays editable after a reset.
 */
package uk.co.welvavel.common.cells

import android.app.Activity
import android.content.Context
import android.view.View

import java.text.NumberFormat

import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.BrawDialog
import uk.co.welvavel.common.FloatEntryDialog

open class FloatEntryCell : LabelAndLabelCell {
    var value = 0f
    var minValue = 0f
    var maxValue = 1f

    var mOnValueChangedListener: OnValueChangedListener? = null

    /**
     * Created in the constructor, which needs an Activity as well as the Context.
     */
    var editDialog: FloatEntryDialog
    /**
     * Fields are read at tap time, so bounds changed after setup apply to the next edit.
     */
    private val showEditorDialog = View.OnClickListener {
        editDialog.titleText = title
        editDialog.singleButton = false
        editDialog.value = value
        editDialog.minValue = minValue
        editDialog.maxValue = maxValue

        editDialog.showMe(object : BrawDialog.CompletionFunctor {
            override fun onComplete(button: BrawDialog.ButtonChoice) {
                // Any other button leaves value untouched and notifies nobody.
                if (button == BrawDialog.ButtonChoice.rhs) {
                    value = editDialog.value
                    updateFromData()
                    mOnValueChangedListener?.onValueChanged(value)
                }
            }
        })
    }


    constructor(theme: AppTheme, context: Context, activity: Activity) : super(theme, context) {
        editDialog = FloatEntryDialog(theme, context, activity)
    }

    override fun initialize() {
        super.initialize()

        setOnClickListener(showEditorDialog)

        setThemeColors()
    }

    fun updateFromData() {
        // Locale-aware formatting with at most one decimal place; 3.14159 shows as 3.1 and 2.0 as
        // 2.
        val nf = NumberFormat.getInstance()
        nf.maximumFractionDigits = 1
        valueText = nf.format(value.toDouble())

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
        fun onValueChanged(newValue: Float)
    }


    companion object {
        const val adapterViewTypeId = 600
    }
}
