/*
 * Adds a SeekBar to the right of the label row: the parent class still lays out the text, this
 * class attaches the slider in initialize, tints it with the menu text colour, and sizes and
 * places it on each layout.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.widget.SeekBar
import kotlin.math.round
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.AppTheme.Element
import uk.co.welvavel.common.Utils

open class LabelAndSliderCell(theme: AppTheme, context: Context) : LabelCell(theme, context) {

    companion object {
        const val adapterViewTypeId = 400
    }

    private var sliderColor: Int = 0
    var slider: SeekBar = SeekBar(context).apply {
        id = Utils.generateViewId()
    }

    override fun setThemeColors() {
        super.setThemeColors()
        sliderColor = theme.color(Element.menuText)
        slider.progressDrawable.setColorFilter(theme.color(Element.menuText), PorterDuff.Mode.SRC_ATOP)
        slider.thumb.setColorFilter(theme.color(Element.menuText), PorterDuff.Mode.SRC_ATOP)
    }

    override fun initialize() {
        super.initialize()
        // Attached only here, so the slider joins the view tree on the cell's first measure.
        addView(slider)
        setThemeColors()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val emptyStripHeight = b - t
        val right = (r - l).toFloat()
        slider.measure(
            View.MeasureSpec.makeMeasureSpec((right * 0.4f).toInt(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(emptyStripHeight, View.MeasureSpec.AT_MOST)
        )
        val selectionWidth = slider.measuredWidth
        val selectionHeight = slider.measuredHeight

        // The slider is 40% of the width, right-aligned inside horizPadding and centred
        // vertically: a 1000×150 cell with 60 px padding and a 48 px tall slider puts it at left
        // 540, top 51.
        val selectionLeft = round(right - horizPadding - selectionWidth).toInt()
        val selectionTop = round((emptyStripHeight - selectionHeight) / 2f).toInt()
        slider.layout(
            selectionLeft,
            selectionTop,
            selectionLeft + selectionWidth,
            selectionTop + selectionHeight
        )
    }

}
