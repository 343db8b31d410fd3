/*
 * Label row with an optional tick icon on the left. With selection enabled, the tick sits in a
 * slot inset by half the padding and the text moves to the right of it; the tick shows only for a
 * row marked selected. onLayout repeats the parent's text steps rather than calling super.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import kotlin.math.round
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.AppTheme.ImageRes
import uk.co.welvavel.common.Utils

open class LabelAndTickCell(theme: AppTheme, context: Context) : LabelCell(theme, context) {

    companion object {
        const val adapterViewTypeId = 1
    }

    internal val tickSize = round(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, resources.displayMetrics)
    ).toInt()
    internal var tickImageView: ImageView = ImageView(context).apply {
        id = Utils.generateViewId()
    }

    init {
        tickImageView.setImageResource(theme.imageRes(ImageRes.listItemSelected))

    }

    internal var selectionEnabled = false
    internal var isMarkedSelected = false

    override fun initialize() {
        super.initialize()
        addView(tickImageView)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val emptyStripWidth = r - l
        val emptyStripHeight = b - t
        // Centres the tick vertically: a 155 px tall cell with a 75 px tick gives a top of 40.
        val selectionTop = round((emptyStripHeight - tickSize) / 2f).toInt()

        titleTextSize = getTextSize(emptyStripWidth, emptyStripHeight)
        subTitleTextSize = getSubTitleTextSize(emptyStripWidth, emptyStripHeight)

        var selectionLeft = 0
        var textLeft = 0

        if (selectionEnabled) {
            selectionLeft += round(horizPadding / 2f).toInt()
            tickImageView.layout(
                selectionLeft,
                selectionTop,
                selectionLeft + tickSize,
                selectionTop + tickSize
            )
            // Tints the tick with the current menu text colour on every layout, so theme changes
            // reach it through updateTheme's requestLayout.
            tickImageView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN)

            // With 60 px padding and a 75 px tick, the tick starts at 30 and the text at 30 + 75 +
            // 30 = 135.
            textLeft = selectionLeft + (tickSize + horizPadding / 2f).toInt()

            if (isMarkedSelected) {
                tickImageView.visibility = View.VISIBLE
            } else {
                tickImageView.visibility = View.INVISIBLE
            }
        } else {
            textLeft = round(horizPadding).toInt()
            // Hidden rather than gone; the tick is not laid out again in this branch.
            tickImageView.visibility = View.INVISIBLE
        }


        textPaint.textSize = titleTextSize
        textPaint.getTextBounds(title, 0, title.length, titleTextBounds)

        if (subTitle.isNotBlank()) {
            textPaint.textSize = subTitleTextSize
            textPaint.getTextBounds(subTitle, 0, subTitle.length, subTitleTextBounds)
        }

        positionText(l, t, r, b, textLeft)

        layoutOverlay(emptyStripWidth, emptyStripHeight)
    }

    /**
     * Only stores the flag, so it takes effect at the next layout, unlike setIsMarkedSelected,
     * which requests one.
     */
    fun setSelectionEnabled(enabled: Boolean) {
        selectionEnabled = enabled
    }

    fun setIsMarkedSelected(value: Boolean) {
        isMarkedSelected = value
        requestLayout()
        invalidate()
    }

    override fun resetToDefaults() {
        super.resetToDefaults()
        selectionEnabled = false

    }

}
