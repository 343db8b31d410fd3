/*
 * Draws a pill-shaped button showing how many new alerts there are, with a thin outer ring, an
 * inner pill, and a centred text label. Setting numAlerts rebuilds the label, picks the colour set
 * and requests a new layout. onLayout then sizes the text from the view height and caches the text
 * position and both rectangles, which onDraw paints. onPressedStateChanged chooses muted colours
 * for zero alerts and accent colours otherwise, and dims them toward the background while the
 * button is pressed or disabled.
 */
package net.lanveria.headsupa

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue

import androidx.core.graphics.ColorUtils

import uk.co.welvavel.common.PressableViewGroup

class AlertsButton(context: Context, attrs: AttributeSet) : PressableViewGroup(context, attrs, 0) {
    private val lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        2.0f, resources.displayMetrics)
    private var textPaint = Paint()
    private var textPos = PointF()
    private var borderRect = RectF()
    private var mainRect = RectF()
    private var generalPaint = Paint()
    private var borderColor = 0
    private var mainColor = 0
    private var textColor = 0
    private var dimToColor = 0
    private var title = ""
    private val textBounds = Rect()

    /**
     * The field starts at -1 so that the first assignment of 0 in init counts as a change. The
     * setter does nothing when the value is unchanged; otherwise it builds the label (0 gives "No
     * New Alerts", 1 gives "1 New Alert", 5 gives "5 New Alerts"), refreshes the colours, and
     * requests layout, because the text position depends on the label's width.
     */
    var numAlerts = -1
        set(value) {
            if (value != field) {
                field = value
                title = when (value) {
                    0 -> "No New Alerts"
                    1 -> "$value New Alert"
                    else -> "$value New Alerts"
                }

                // Set the text and color
                onPressedStateChanged()
                requestLayout()
            }
        }

    init {
        setWillNotDraw(false)

        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        generalPaint.isAntiAlias = true
        generalPaint.style = Paint.Style.FILL
        generalPaint.strokeWidth = lineWidth

        // Runs the setter once, so the label and colours are in place before the first layout.
        numAlerts = 0

        // Make sure initial text and color get set
        onPressedStateChanged()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        var widthSpecSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)
        var heightSpecSize = MeasureSpec.getSize(heightMeasureSpec)

        val width : Int
        val height : Int
        // Without an exact size from the parent, the button defaults to 100px in each direction,
        // capped by any AT_MOST limit.
        when (heightSpecMode) {
            MeasureSpec.EXACTLY -> height = heightSpecSize
            MeasureSpec.UNSPECIFIED -> height = 100
            MeasureSpec.AT_MOST -> height = Math.min(100, heightSpecSize)
            else -> height = 100
        }
        when (widthSpecMode) {
            MeasureSpec.EXACTLY -> width = widthSpecSize
            MeasureSpec.UNSPECIFIED -> width = 100
            MeasureSpec.AT_MOST -> width = Math.min(100, widthSpecSize)
            else -> width = 100
        }

        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int,
                          bottom: Int) {
        val width = (right - left)
        val height = (bottom - top)

        // Set text size to 20% of the height of our container.
        var textSize = height.toFloat() / 5.0f
        // A 100px-high button gets 20px text.
        textPaint.textSize = textSize

        // Calculate the text Position to draw onDraw
        textPaint.getTextBounds(title, 0, title.length, textBounds)
        // Centres the measured glyph width horizontally; the vertical formula below centres the
        // glyph bounds around the middle of the height, using the negative top from the baseline.
        textPos.x = width / 2.0f - textBounds.width() / 2.0f
        textPos.y = height / 2.0f - textBounds.top - textBounds.height() / 2.0f

        // The outer ring is inset by half the line width on each side.
        borderRect.set(lineWidth / 2,
            lineWidth / 2,
            width - lineWidth / 2,
            height - lineWidth / 2)
        // The inner pill is inset by the text size on every side; for a 100×100 button that is
        // 20..80, so its height is 60 and its corner radius in onDraw is 30.
        mainRect.set(textSize, textSize, width - textSize, height - textSize)
    }

    override fun onDraw(canvas: Canvas) {
        // A radius of half the height turns each rectangle into a pill with fully round ends.
        var radius = borderRect.height() / 2.0f
        generalPaint.color = borderColor
        canvas.drawRoundRect(borderRect, radius, radius, generalPaint)
        radius = mainRect.height() / 2.0f
        generalPaint.color = mainColor
        canvas.drawRoundRect(mainRect, radius, radius, generalPaint)
        textPaint.color = textColor
        canvas.drawText(title, textPos.x, textPos.y, textPaint)
    }

    override fun onPressedStateChanged() {
        dimToColor = context.getColor(R.color.colorBackground)

        // With zero alerts the button uses the muted "none" colours, and with any other count it
        // uses the accent colours.
        if (numAlerts == 0) {
            borderColor = context.getColor(R.color.colorAlertNoneBorder)
            mainColor = context.getColor(R.color.colorAlertNoneMain)
            textColor = context.getColor(R.color.colorSecondaryText)
        } else {
            borderColor = context.getColor(R.color.colorSecondaryLight)
            mainColor = context.getColor(R.color.colorSecondary)
            textColor = context.getColor(R.color.colorLight)
        }

        // The same 30% blend toward the background as in the unpressed colours marks the pressed
        // or disabled state.
        if (isUserPressed || buttonDisabled) {
            borderColor = ColorUtils.blendARGB(borderColor, dimToColor, 0.3f)
            mainColor = ColorUtils.blendARGB(mainColor, dimToColor, 0.3f)
            textColor = ColorUtils.blendARGB(textColor, dimToColor, 0.3f)
        }

        invalidate() // to efect onDraw
    }
}
