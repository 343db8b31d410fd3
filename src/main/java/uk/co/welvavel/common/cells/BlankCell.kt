/*
 * A content-free cell with a default height of 50dp and a width that fills whatever the parent
 * allows. Its one-time initialize runs lazily on the first measure pass. Subclasses extend
 * initialize to add children and listeners, and rely on onLayout to place the disabled overlay and
 * repaint the plain background.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import android.util.TypedValue
import android.view.View

import uk.co.welvavel.common.AppTheme

open class BlankCell(theme: AppTheme, context: Context) : BaseCell(theme, context) {

    /**
     * Makes initialize run once, on the first onMeasure rather than in the constructor.
     */
    private var initDone = false

    /**
     * 50dp is converted to pixels and rounded to the nearest whole pixel; at density 2.0 this
     * gives 100.
     */
    var desiredCellHeight: Int = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, getResources().getDisplayMetrics()).toDouble()).toFloat().toInt()

    internal open fun initialize() {
        setBackgroundColor(cellBackgroundColor)
        initDone = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!initDone) {
            initialize()
        }

        // A large fallback width means UNSPECIFIED measures wide, while AT_MOST clamps to the
        // parent's size; an AT_MOST 720 spec yields 720.
        var desiredWidth = 10000
        var desiredHeight = desiredCellHeight

        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        // UNSPECIFIED keeps desiredCellHeight. AT_MOST 80 with a 100px default gives 80.
        when (heightMode) {
            View.MeasureSpec.AT_MOST -> desiredHeight = Math.min(desiredHeight, heightSize)
            View.MeasureSpec.EXACTLY -> desiredHeight = heightSize
        }

        when (widthMode) {
            View.MeasureSpec.AT_MOST -> desiredWidth = Math.min(desiredWidth, widthSize)
            View.MeasureSpec.EXACTLY -> desiredWidth = widthSize
        }
        setMeasuredDimension(desiredWidth, desiredHeight)
    }


    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t

        layoutOverlay(width, height)
        // This runs on every layout, so any selector or highlight colour set earlier is replaced
        // by cellBackgroundColor here.
        setBackgroundColor(cellBackgroundColor)
    }

    override fun updateTheme() {

    }

    override fun setThemeColors() {

    }

    override fun resetToDefaults() {

    }


    companion object {
        const val adapterViewTypeId = 23565
    }

}
