/*
 * Adds a ThemedSwitch to the right of the label row; it is attached in initialize and is measured
 * and placed on each layout after the parent class has positioned the text.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import android.util.TypedValue
import android.view.View
import kotlin.math.round
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.ThemedSwitch
import uk.co.welvavel.common.Utils

open class LabelAndSwitchCell(theme: AppTheme, context: Context) : LabelCell(theme, context) {

    companion object {
        const val adapterViewTypeId = 200
    }

    /**
     * Upper bound for the switch width, 48dp in pixels, rounded; the switch may measure narrower.
     */
    private val switchWidth = round(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, resources.displayMetrics)
    ).toInt()
    var switch: ThemedSwitch = ThemedSwitch(theme, context).apply {
        id = Utils.generateViewId()

    }

    override fun initialize() {
        super.initialize()
        addView(switch)
        setThemeColors()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val emptyStripHeight = b - t
        switch.measure(
            View.MeasureSpec.makeMeasureSpec(switchWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(emptyStripHeight, View.MeasureSpec.AT_MOST)
        )
        val selectionWidth = switch.measuredWidth
        val selectionHeight = switch.measuredHeight

        // Right-aligned inside horizPadding and centred vertically, so a narrower switch still
        // ends at the same right edge.
        val selectionLeft = round(r - l - horizPadding - selectionWidth).toInt()
        val selectionTop = round((emptyStripHeight - selectionHeight) / 2f).toInt()
        switch.layout(
            selectionLeft,
            selectionTop,
            selectionLeft + selectionWidth,
            selectionTop + selectionHeight
        )
    }

    override fun resetToDefaults() {
        super.resetToDefaults()
        // Dropping the listener stops a previous owner's callback from firing when the reused
        // cell's checked state is set again.
        switch.setOnCheckedChangeListener(null)
    }

}
