/*
 * Abstract base for list cells: a ViewGroup that installs the theme's selectable-item background
 * for touch feedback and swaps its background between highlightColor and cellBackgroundColor when
 * highlighted or cleared. While disabled, it covers itself with a semi-transparent overlay view.
 * Subclasses supply theme and reset behaviour, and must call layoutOverlay from their own layout
 * pass so the overlay follows isCellEnabled. The isCellEnabled setter only calls the
 * cellEnabledUpdated hook and does not re-layout by itself.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import uk.co.welvavel.common.AppTheme

abstract class BaseCell(protected var theme: AppTheme, protected var mContext: Context) : ViewGroup(mContext, null, 0), HighlightableCell {

    /**
     * This child is attached only while the cell is disabled, and its empty click listener
     * swallows taps that would otherwise reach the cell.
     */
    val overlayView: View
    /**
     * The setter pushes the value straight to the overlay, so a change shows without a re-layout.
     * The init block applies the starting value because property initialisers bypass setters.
     */
    var overlayAlpha = 0.7f
        set(alpha) {
            field = alpha
            overlayView.setAlpha(alpha)
        }
    var overlayColor = Color.WHITE
        set(overlayColor) {
            field = overlayColor
            overlayView.setBackgroundColor(overlayColor)
        }
    var highlightColor = Color.LTGRAY
    var cellBackgroundColor = Color.WHITE

    var isCellEnabled = true
        set(cellEnabled) {
            field = cellEnabled
            cellEnabledUpdated()
        }

    init {
        overlayView = View(mContext)
        // The drawable installed here lasts only until setBackgroundColor is next called, for
        // example by onItemClear, onItemHighlighted or a subclass layout.
        setChangeColorOnClick()
        overlayView.setBackgroundColor(overlayColor)
        overlayView.setAlpha(overlayAlpha)
        // Consume taps on the overlay so a disabled cell does not react
        overlayView.setOnClickListener { }
    }

    private fun setChangeColorOnClick() {
        val outValue = TypedValue()
        // With resolveRefs true, a drawable attribute fills resourceId. A zero resourceId means
        // the attribute held a literal colour in data.
        mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)

        if (outValue.resourceId != 0) {
            setBackgroundResource(outValue.resourceId)
        } else {
            setBackgroundColor(outValue.data)
        }
    }

    abstract fun resetToDefaults()

    abstract fun setThemeColors()

    abstract fun updateTheme()

    open fun layoutOverlay(w: Int, h: Int) {
        // The overlay is always removed first, so repeated layout passes never add it twice. It is
        // re-added on top of the other children only when the cell is disabled, and then sized to
        // fill the w by h cell.
        removeView(overlayView)

        if (!isCellEnabled) {
            addView(overlayView)
            overlayView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            overlayView.layout(0, 0, w, h)
        }
        if (isCellEnabled) {
            overlayView.setVisibility(View.INVISIBLE)
        } else {
            overlayView.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Both HighlightableCell callbacks replace any selector background set in the init block.
     */
    override fun onItemClear() {
        setBackgroundColor(cellBackgroundColor)
    }

    override fun onItemHighlighted() {
        setBackgroundColor(highlightColor)
    }

    /**
     * This hook is called on every isCellEnabled assignment and does nothing here.
     */
    open fun cellEnabledUpdated() {

    }
}
