/*
 * Adds a right-aligned value string, optionally followed by a ">" combo indicator, to the
 * superclass's drawing. positionText measures both strings with the shared textPaint and stores
 * their positions. onDraw paints them at those positions after the superclass draws, so
 * positionText must run before drawing for them to land correctly.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect

import uk.co.welvavel.common.AppTheme

open class LabelAndLabelCell(theme: AppTheme, context: Context) : LabelCell(theme, context) {
    var valueText = ""
    var showComboIndicator = true

    private val comboIndicatorBounds = Rect()
    private val valueTextBounds = Rect()
    private var comboIndicatorTextPos = PointF()
    private var valueTextPos = PointF()


    override fun positionText(l: Int, t: Int, r: Int, b: Int, selectionLeft: Int) {
        super.positionText(l, t, r, b, selectionLeft)

        val width = r - l

        // The indicator is measured at 1.5 times the title size, matching how onDraw paints it.
        // The paint is then set back to the title size before the value is measured.
        textPaint.textSize = titleTextSize * 1.5f
        textPaint.getTextBounds(comboIndicator, 0, 1, comboIndicatorBounds)
        textPaint.textSize = titleTextSize
        textPaint.getTextBounds(valueText, 0, valueText.length, valueTextBounds)


        // Strings are placed right to left. With width 720, padding 16, an indicator 20 wide and a
        // value 80 wide, the indicator starts at 684 and the value at 588.
        if (showComboIndicator) {
            comboIndicatorTextPos.x = width - horizPadding - comboIndicatorBounds.width()
            valueTextPos.x = comboIndicatorTextPos.x - horizPadding - valueTextBounds.width()
        } else {
            valueTextPos.x = width - horizPadding - valueTextBounds.width()
        }
        // Uses the view's own height rather than b - t. Subtracting bounds.top, which is negative
        // above the baseline, puts each string's vertical centre on the cell's middle line.
        comboIndicatorTextPos.y = height / 2f - comboIndicatorBounds.top - comboIndicatorBounds.height() / 2
        valueTextPos.y = height / 2f - valueTextBounds.top - valueTextBounds.height() / 2
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        textPaint.textSize = titleTextSize
        // Color.WHITE in manualTitleColor is treated as unset and falls back to contentColor.
        textPaint.color = if (manualTitleColor == Color.WHITE) contentColor else manualTitleColor
        canvas.drawText(valueText, valueTextPos.x, valueTextPos.y, textPaint)

        if (showComboIndicator) {
            // The indicator is drawn larger and in subTitleColor, at the position computed for
            // that same size.
            textPaint.textSize = titleTextSize * 1.5f
            textPaint.color = subTitleColor
            canvas.drawText(comboIndicator, comboIndicatorTextPos.x, comboIndicatorTextPos.y, textPaint)
        }
    }


    companion object {
        const val adapterViewTypeId = 500
        const val comboIndicator = ">"
    }
}
