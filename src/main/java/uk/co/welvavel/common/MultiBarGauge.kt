/*
 * Draws a vertical column of numBars rounded bars as a level meter, lit from the bottom up in
 * proportion to a value between 0 and 1. setValue and setCutoff_normalized clamp their input and
 * call updateLitBars, which turns the value into the index of the first lit bar and decides
 * whether lit bars use the live colour. onLayout sizes one bar rectangle, and onDraw moves it down
 * the view once for each bar. Colours come from the theme and are dimmed while the view is
 * pressed, through the press tracking inherited from PressableViewGroup.
 */
package uk.co.welvavel.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

import androidx.core.graphics.ColorUtils

class MultiBarGauge(private val theme: AppTheme, context: Context) :
        PressableViewGroup(context) {

    var activeColor: Int = 0
    var litColor: Int = 0
    var emptyColor: Int = 0
    var dimToColor: Int = 0


    var numBars = 7
    var paddingProportion = 0.3f

    var useThemeColors = true

    private var barSpacing: Float = 0f

    private val generalPaint = Paint()
    private val barRect = RectF()
    private var cutoff_normalized: Float = 0f
    private var val_normalized: Float = 0f
    private var isLive: Boolean = false
    private var firstLitBar: Int = 0


    init {
        cutoff_normalized = 0.15f
        // -1 lies outside the clamped range, so the first setValue always passes the closeness
        // check and lights bars.
        val_normalized = -1.0f
        // Far above the default bar count, so no bar is lit until a value arrives.
        firstLitBar = 1000


        setWillNotDraw(false)


        generalPaint.isAntiAlias = true
        generalPaint.style = Paint.Style.FILL

        updateForState()

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        var width = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)

        var height = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)


        when (heightMode) {
            // Caps the size at 100px when the parent allows more, and uses 100px when there is no
            // limit; an exact size is kept.
            MeasureSpec.AT_MOST -> height = Math.min(100, height)
            MeasureSpec.UNSPECIFIED -> height = 100
            MeasureSpec.EXACTLY -> {
            }
        }
        when (widthMode) {
            MeasureSpec.AT_MOST -> width = Math.min(100, width)
            MeasureSpec.UNSPECIFIED -> width = 100
            MeasureSpec.EXACTLY -> {
            }
        }

        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        val width = r - l
        val height = b - t

        val barHeight = Utils.elementHeightForNumElementsAndPaddingProportion(numBars, height.toFloat(), paddingProportion)
        // Step from one bar's top to the next: a 10px bar with proportion 0.3 gives a 13px step.
        barSpacing = paddingProportion * barHeight + barHeight

        val barWidth = width.toFloat()

        barRect.set(0f, 0f, barWidth, barHeight)

    }


    override fun onDraw(canvas: Canvas) {
        var y: Float
        // Half the bar height makes both ends fully round.
        val barCornerRadius = barRect.height() / 2

        y = 0f

        for (i in 0 until numBars) {
            barRect.offsetTo(0f, y)
            // Bars are counted from the top, so indices at or after firstLitBar are the bottom
            // ones.
            if (i >= firstLitBar) {
                if (isLive) {
                    generalPaint.color = activeColor
                } else {
                    generalPaint.color = litColor
                }
            } else {
                generalPaint.color = emptyColor
            }
            canvas.drawRoundRect(barRect, barCornerRadius, barCornerRadius, generalPaint)
            y += barSpacing

        }
    }


    override fun onPressedStateChanged() {
        updateForState()
    }

    private fun updateForState() {
        if (useThemeColors) {
            activeColor = theme.color(AppTheme.Element.liveVolume)
            litColor = theme.color(AppTheme.Element.medText)
            // Alpha 102 of 255 makes unlit bars a roughly 40 percent opaque version of the lit
            // colour.
            emptyColor = ColorUtils.setAlphaComponent(litColor, 102)
            dimToColor = theme.color(AppTheme.Element.dimTo)
        }



        // When useThemeColors is false, colours assigned from outside are used as set and are not
        // dimmed on press.
        if (useThemeColors) {

            if (isUserPressed) {
                activeColor = ColorUtils.blendARGB(activeColor, dimToColor, 0.3f)
                litColor = ColorUtils.blendARGB(litColor, dimToColor, 0.3f)
                emptyColor = ColorUtils.blendARGB(emptyColor, dimToColor, 0.3f)
            }
        }
        invalidate()
    }


    fun setValue(_value_normalized: Float) {

        val boundedValue = Utils.boundF(_value_normalized, 0f, 1f)
        // When Utils.closeTo reports the new value within 0.05 of the stored one, nothing is
        // updated or redrawn.
        if(!Utils.closeTo(val_normalized.toDouble(), boundedValue.toDouble(), 0.05)) {
            val_normalized = boundedValue

            updateLitBars()
        }
    }

    fun setCutoff_normalized(value_normalized: Float) {
        cutoff_normalized = Utils.boundF(value_normalized, 0f, 1f)
        updateLitBars()
    }

    internal fun updateLitBars() {

        // With seven bars, a value of 0.5 gives rint(3.5) = 4 lit bars, so firstLitBar is 3 and
        // bars 3 to 6 are lit; rint rounds halves to the even number.
        val numBarsLit = Math.rint((val_normalized * numBars).toDouble()).toInt()
        firstLitBar = numBars - numBarsLit

        // Lit bars switch to activeColor only when the value is strictly above the cutoff, which
        // starts at 0.15.
        isLive = val_normalized > cutoff_normalized
        invalidate()

    }

    fun updateTheme() {
        updateForState()
    }

}
