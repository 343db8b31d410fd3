/*
 * A list cell that shows a title drawn by the base cell, with a wrapped blurb TextView beneath it,
 * in light text on the premium background colour. onMeasure initializes the cell on first use,
 * then calcDesiredHeight sizes the blurb at 60% of the title size and measures it to get the cell
 * height. positionText fixes the title position, and onLayout places the blurb one padding below
 * that title, using the size measured earlier. Width ignores the content and falls back to 10000
 * px when unconstrained.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import android.widget.TextView
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.Utils
import kotlin.math.min

open class PremiumCell (theme: AppTheme,context: Context) : LabelAndImageCell(theme,context) {
    lateinit var textView: TextView
    var premiumBlurb = ""

    companion object {
        const val adapterViewTypeId = 800
    }

    init {
        // The view is created here but only added as a child in initialize.
        textView = TextView(context)
        textView.id = Utils.generateViewId()
    }

    override fun setThemeColors() {
        super.setThemeColors()
        contentColor = theme.color(AppTheme.Element.lightText)
        subTitleColor = theme.color(AppTheme.Element.lightText)
        setImageColor(theme.color(AppTheme.Element.lightText))
        textView.setTextColor(theme.color(AppTheme.Element.lightText))
        setBackgroundColor(theme.color(AppTheme.Element.premiumBackground))
    }
    override fun initialize() {
        super.initialize()
        addView(textView)
        setThemeColors()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Setup is done lazily, on the first measure.
        if (!initDone)
            initialize()

        // Try for a width based on our minimum
        val wMode = MeasureSpec.getMode(widthMeasureSpec)
        var wSize = MeasureSpec.getSize(widthMeasureSpec)
        var width = wSize

        // Determine our height
        var hMode = MeasureSpec.getMode(heightMeasureSpec)
        var hSize = MeasureSpec.getSize(heightMeasureSpec)
        var height = hSize

        // Work out how much space our contents need
        val contentHeight = calcDesiredHeight(wSize)

        // Figure out our final sizes based on wanted size and contents size

        // Height
        height = when (hMode) {
            MeasureSpec.AT_MOST -> {
                min(contentHeight, hSize)
            }
            MeasureSpec.EXACTLY -> {
                hSize
            }
            else -> {
                contentHeight
            }
        }

        // Width
        width = when (wMode) {
            MeasureSpec.AT_MOST -> {
                min(10000, wSize)
            }
            MeasureSpec.EXACTLY -> {
                wSize
            }
            else -> {
                10000
            }
        }

        setMeasuredDimension(width, height)

    }

    private fun calcDesiredHeight(w: Int): Int {
        // The paint size must be set before getTextBounds so the bounds match the drawn title.
        textPaint.textSize = standardTextHeight.toFloat()

        textPaint.getTextBounds(title, 0, title.length, titleTextBounds)

        // Blurb text is 60% of the title size, converted from pixels to sp
        textView.textSize = standardTextHeight * 0.6f / resources.displayMetrics.scaledDensity
        textView.text = premiumBlurb

        val imageSize = desiredCellHeight.toFloat()/2
        // For w=1000, horizPadding=20 and desiredCellHeight=100: the image is 50,
        // round(1000-20-50)=930, and 930-40 gives 890 px.
        val textWidth = kotlin.math.round(w - horizPadding - imageSize).toInt() - 2*horizPadding
        textView.measure(
            MeasureSpec.makeMeasureSpec(textWidth.toInt(), MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED)

        // Title plus the blurb below it, with padding around both
        return (titleVerticalPadding + titleTextBounds.height() + titleVerticalPadding +
                textView.measuredHeight + titleVerticalPadding).toInt()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // titleTextPos.y is the title's bottom as set in positionText, so the blurb starts one
        // padding below it.
        val top = titleTextPos.y + titleVerticalPadding
        textView?.layout(horizPadding.toInt(), top.toInt(),
            (horizPadding + textView?.measuredWidth!!).toInt(), (top + textView?.measuredHeight!!).toInt())
    }

    override fun positionText(l: Int, t: Int, r: Int, b: Int, selectionLeft: Int) {
        titleTextPos.x = selectionLeft.toFloat()
        // This is the title baseline: one padding plus the title height, matching the first two
        // terms of calcDesiredHeight.
        titleTextPos.y = titleVerticalPadding + titleTextBounds.height()
    }

}
