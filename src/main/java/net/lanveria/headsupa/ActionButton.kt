/*
 * Draws a button with a rounded outer card, an inset rounded fill, a bold title on the left and a
 * child ImageView icon on the right. onMeasure picks the size, onLayout turns that size into the
 * two rectangles, the text size and baseline, and the icon bounds, and onDraw paints from that
 * cached geometry. The colours used by onDraw are held in fields set by onPressedStateChanged,
 * which dims them while the button is pressed or disabled. Because the title's position is worked
 * out in onLayout, a new title is placed correctly only after the next layout pass.
 */
package net.lanveria.headsupa

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView

import androidx.core.graphics.ColorUtils

import kotlin.math.round

import uk.co.welvavel.common.PressableViewGroup
import uk.co.welvavel.common.Utils

class ActionButton(context: Context, attrs: AttributeSet?) : PressableViewGroup(context, attrs, 0) {
    var title = "Button Title"
    /**
     * Default height of 64dp in pixels, used when the parent does not force a height; at density
     * 2.0 this is 128px.
     */
    private val desiredHeight = round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        64.0f, resources.displayMetrics)).toInt()
    private val lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        2.0f, resources.displayMetrics)
    /**
     * Gap in pixels between the outer card and the inner fill; the title and icon sit at twice
     * this distance from the edges.
     */
    private val insertSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        10.0f, resources.displayMetrics)
    private val imageSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        20.0f, resources.displayMetrics)
    private var textPaint = Paint()
    private var textPos = PointF()
    private var borderRect = RectF()
    private var mainRect = RectF()
    private var generalPaint = Paint()
    private var borderColor = 0
    private var mainColor = 0
    private var dimToColor = 0
    private var textColor = 0
    private val textBounds = Rect()
    public var imageView : ImageView
    private var imageColor = 0

    companion object {
        const val adapterViewTypeId = 7015
    }

    init {
        // The icon is the only child view; its bounds are set by hand in onLayout, not by
        // measuring it.
        imageView = ImageView(context)
        imageColor = getContext().getColor(R.color.colorLight)
        // ViewGroups skip onDraw by default; without this call the card and title would never be
        // painted.
        setWillNotDraw(false)
        imageView.id = Utils.generateViewId()
        addView(imageView)

        textPaint.isAntiAlias = true

        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)

        generalPaint.isAntiAlias = true
        generalPaint.style = Paint.Style.FILL
        generalPaint.strokeWidth = lineWidth

        // Make sure colors get set initially
        onPressedStateChanged()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        var widthSpecSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)
        var heightSpecSize = MeasureSpec.getSize(heightMeasureSpec)

        val width : Int
        val height : Int
        when (heightSpecMode) {
            MeasureSpec.EXACTLY -> height = heightSpecSize
            MeasureSpec.UNSPECIFIED -> height = desiredHeight
            MeasureSpec.AT_MOST -> height = Math.min(desiredHeight, heightSpecSize)
            else -> height = desiredHeight
        }
        when (widthSpecMode) {
            MeasureSpec.EXACTLY -> width = widthSpecSize
            // With no limit from the parent the width is 10000px, and under AT_MOST the min()
            // means the button takes the full width it is offered.
            MeasureSpec.UNSPECIFIED -> width = 10000
            MeasureSpec.AT_MOST -> width = Math.min(10000, widthSpecSize)
            else -> width = 10000
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int,
                          bottom: Int) {
        val width = right - left
        val height = bottom - top
        borderRect.set(0.0f, 0.0f, width.toFloat(), height.toFloat())
        // The inner fill is inset by insertSize on every side, and the title text size below is
        // the inner height divided by 2.5; at density 2.0 with a 128px height that gives an 88px
        // inner height and 35.2px text.
        mainRect.set(insertSize, insertSize, width - insertSize, height - insertSize)

        // set text Size to fit the mainRect
        textPaint.textSize = mainRect.height() / 2.5f

        // Calculate the text Position to draw onDraw
        textPaint.getTextBounds(title, 0, title.length, textBounds)
        textPos.x = insertSize * 2.0f
        // Glyph bounds are measured relative to the baseline, so top is negative; subtracting it
        // and half the glyph height centres the text vertically. Example: height 128, top -26,
        // glyph height 26 gives a baseline of 64 + 26 - 13 = 77.
        textPos.y = height / 2.0f - textBounds.top - textBounds.height() / 2.0f

        // Draw image on right
        val imageLeft = (width - insertSize * 2.0f - imageSize).toInt()
        // Integer division of height comes first; at density 2.0 with width 1000 and height 128
        // the icon gets left 920 and top 44 and is 40px square.
        val imageTop = (height / 2 - imageSize / 2.0f).toInt()
        imageView.layout(imageLeft,
            imageTop,
            imageLeft + imageSize.toInt(),
            imageTop + imageSize.toInt())
        // SRC_IN keeps the icon's shape but replaces its colours with imageColor.
        imageView.setColorFilter(imageColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    override fun onDraw(canvas: Canvas) {
        // Both rectangles use a corner radius of one twentieth of the full height, e.g. 6.4px for
        // a 128px button.
        val radius = borderRect.height() / 20
        generalPaint.color = borderColor
        canvas.drawRoundRect(borderRect, radius, radius, generalPaint)
        generalPaint.color = mainColor
        canvas.drawRoundRect(mainRect, radius, radius, generalPaint)
        textPaint.color = textColor
        canvas.drawText(title, textPos.x, textPos.y, textPaint)
    }

    override fun onPressedStateChanged() {
        dimToColor = context.getColor(R.color.colorBackground)
        borderColor = context.getColor(R.color.cellBackground)
        mainColor = context.getColor(R.color.colorSecondary)
        textColor = context.getColor(R.color.colorLight)

        // While pressed or disabled, each colour is blended 30% toward the background colour, and
        // the button is then redrawn with the new colours.
        if (isUserPressed || buttonDisabled) {
            borderColor = ColorUtils.blendARGB(borderColor, dimToColor, 0.3f)
            mainColor = ColorUtils.blendARGB(mainColor, dimToColor, 0.3f)
            textColor = ColorUtils.blendARGB(textColor, dimToColor, 0.3f)
        }
        invalidate() // to efect onDraw
    }
}
